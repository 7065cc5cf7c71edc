/*
 * Exposes native Android features to a web page through a JavaScript interface object bound to one
 * Activity and its WebView. Calls from the page arrive as strings and are parsed. Quick queries
 * answer at once with a JSON or number string. Slow work and UI work are posted to the main-thread
 * handler, and the result reaches the page later through js, which calls a page function such as
 * DM_onProbe or DM_onUssd. Usage figures come from Meter first and otherwise from
 * NetworkStatsManager queries, all gated by hasUsage. The permission helpers and the icon cache
 * are static, so they are shared beyond any one Bridge.
 */
package cm.laji.mydata;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bridge - native capability exposed to the web UI via addJavascriptInterface. */
public class Bridge {
  /**
   * Every system service, preference and startActivity call goes through this Activity, and reveal
   * is only reached when it is a MainActivity.
   */
  final Activity act;
  /**
   * Only touched inside runnables posted to ui, because evaluateJavascript must run on the main
   * thread while interface methods are called on a WebView background thread.
   */
  final WebView web;
  /** Per-app icons are slow to render - cache them. */
  static final java.util.HashMap<String, String> ICONS = new java.util.HashMap<>();

  /**
   * The ui field initialiser runs before this body, so methods that post to ui work as soon as the
   * object exists.
   */
  Bridge(Activity a, WebView w) { act = a; web = w; }

  /** The web UI has rendered its first frame - reveal it. */
  @android.webkit.JavascriptInterface
  public void ready() {
    // Posted to the main thread because reveal changes views; for any other Activity type this
    // does nothing.
    ui.post(new Runnable() { public void run() { if (act instanceof MainActivity) ((MainActivity) act).reveal(); } });
  }

  /**
   * Usage access is an app-op, not a runtime permission. ALLOWED means granted, DEFAULT defers to
   * the PACKAGE_USAGE_STATS permission, and any other mode or an exception means no access; every
   * NetworkStats-based method checks this first.
   */
  static boolean hasUsage(Context c) {
    try {
      AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
      int m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
          android.os.Process.myUid(), c.getPackageName());
      if (m == AppOpsManager.MODE_ALLOWED) return true;
      if (m == AppOpsManager.MODE_DEFAULT)
        return c.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
            == PackageManager.PERMISSION_GRANTED;
      return false;
    } catch (Exception e) { return false; }
  }

  static boolean granted(Context c, String perm) {
    return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED; }
  /**
   * Both permissions are required, matching the pair that requestPerm asks for together; either
   * one alone reports false.
   */
  static boolean hasPhone(Context c) { return granted(c, android.Manifest.permission.READ_PHONE_STATE) && granted(c, android.Manifest.permission.CALL_PHONE); }
  static boolean hasNotif(Context c) {
    // From API 33 notifications are a runtime permission; before that the only signal is whether
    // the user switched them off for the app.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? granted(c, android.Manifest.permission.POST_NOTIFICATIONS)
        : ((android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
  }

  @JavascriptInterface
  public String state() {
    JSONObject o = new JSONObject();
    // Any exception keeps the keys already put and returns the partial object, so the page must
    // treat every key as optional.
    try {
      o.put("usage", hasUsage(act));
      o.put("phone", hasPhone(act));
      o.put("overlay", android.provider.Settings.canDrawOverlays(act));
      o.put("notif", hasNotif(act));
      o.put("sms", granted(act, android.Manifest.permission.RECEIVE_SMS) && granted(act, android.Manifest.permission.READ_SMS));
      // GET_PERMISSIONS fills requestedPermissions, which the smsFeature scan below reads.
      PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_PERMISSIONS);
      o.put("version", pi.versionName);
      boolean smsFeature = false; // does the build declare READ_SMS at all?
      if (pi.requestedPermissions != null) for (String p : pi.requestedPermissions)
        if (android.Manifest.permission.READ_SMS.equals(p)) smsFeature = true;
      o.put("smsFeature", smsFeature);
      // The active SIMs. All of it needs READ_PHONE_STATE - without it stay silent, not error.
      JSONArray sims = new JSONArray();
      if (granted(act, android.Manifest.permission.READ_PHONE_STATE)) {
        java.util.List<SubscriptionInfo> subs = ((SubscriptionManager) act
            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfoList();
        // The list can be null when no subscription is active; sims then stays an empty array.
        if (subs != null) for (SubscriptionInfo s : subs) {
          JSONObject sim = new JSONObject();
          sim.put("subId", s.getSubscriptionId());
          sim.put("slot", s.getSimSlotIndex());
          CharSequence carrier = s.getCarrierName();
          // The carrier name is preferred, an empty one falls back to the display name, and if
          // both are missing the value is an empty string.
          if (carrier == null || carrier.length() == 0) carrier = s.getDisplayName();
          sim.put("carrier", carrier == null ? "" : carrier.toString());
          sims.put(sim);
        }
        // Put only inside the permission branch, so dataSub is absent, rather than wrong, without
        // READ_PHONE_STATE.
        o.put("dataSub", SubscriptionManager.getDefaultDataSubscriptionId());
      }
      o.put("sims", sims);
    } catch (Exception e) { }
    return o.toString();
  }

  /** The meter's cumulative byte counter (same value as cum). */
  @android.webkit.JavascriptInterface
  public String liveCounter() { return String.valueOf(Meter.cum(act)); }

  /** The meter's cumulative byte counter. */
  @android.webkit.JavascriptInterface
  public String cum() { return String.valueOf(Meter.cum(act)); }

  /** Bytes accounted since the mark point. */
  @android.webkit.JavascriptInterface
  public String usedSince() { return String.valueOf(Meter.usedSince(act)); }

  /** Set the counter mark. */
  @android.webkit.JavascriptInterface
  public void markCounter() { Meter.mark(act); }

  /** Bytes used in the window [fromMs, toMs) over all SIMs. */
  @android.webkit.JavascriptInterface
  public String usageBetween(String fromMs, String toMs) { return usageBetweenSim(fromMs, toMs, "-1"); }

  /** Bytes used in the window for one SIM (-1 = global). The meter's count when it has
      one; otherwise a non-data SIM gets 0 and the data SIM (or global) falls back to the
      Android estimate (-1 if that is unavailable). */
  @android.webkit.JavascriptInterface
  public String usageBetweenSim(String fromMs, String toMs, String subStr) {
    // A non-numeric argument throws NumberFormatException out of this method, since nothing here
    // catches it.
    long from = Long.parseLong(fromMs), to = Long.parseLong(toMs);
    int sub = Integer.parseInt(subStr);
    // Meter answers a negative value when it has no count for this window and SIM; any
    // non-negative value, including 0, is returned unchanged.
    long metered = Meter.usedBetween(act, from, to, sub);
    if (metered >= 0) return String.valueOf(metered);
    // For example, with no meter count for sub 3 while the data SIM is 2, the answer is "0"; for
    // sub 2 or -1 it becomes the Android figure, which is -1 without usage access.
    if (sub >= 0 && sub != Bundles.dataSub()) return "0";
    return String.valueOf(androidBetween(from, to));
  }

  /** Android Data-usage accounting over [from,to) for the current subscriber, pro-rated
      into the window. -1 if no usage access or the query fails. */
  long androidBetween(long from, long to) {
    // Returning -1 rather than 0 lets callers tell an unknown figure from a measured zero.
    if (!hasUsage(act)) return -1;
    try {
      android.app.usage.NetworkStatsManager nsm =
        (android.app.usage.NetworkStatsManager) act.getSystemService(Context.NETWORK_STATS_SERVICE);
      String sid = subscriberId();
      double total = 0;
      // Detail buckets can straddle the window edges, so each one is weighted by the part of it
      // that falls inside.
      NetworkStats ns = nsm.queryDetails(ConnectivityManager.TYPE_MOBILE, sid, from, to);
      NetworkStats.Bucket b = new NetworkStats.Bucket();
      while (ns.hasNextBucket()) {
        ns.getNextBucket(b);
        long bs = b.getStartTimeStamp(), be = b.getEndTimeStamp();
        long os = Math.max(from, bs), oe = Math.min(to, be);
        // The weight is overlap over bucket length. A 10:00–12:00 bucket of 600 MB with a window
        // starting at 11:30 overlaps 30 of 120 minutes and adds 150 MB; zero-length or
        // non-overlapping buckets are skipped, which also avoids dividing by zero.
        if (oe > os && be > bs)
          total += (double) (oe - os) * (b.getRxBytes() + b.getTxBytes()) / (be - bs);
      }
      ns.close();
      // The sum is kept as a double so fractional shares add up, and it is rounded once at the
      // end.
      return Math.round(total);
    } catch (Exception e) { return -1; }
  }

  /** The stored meter info from Bundles. */
  @android.webkit.JavascriptInterface
  public String meterInfo() { return Bundles.info(act).toString(); }

  /** Stored SMS events newer than `since` (ms epoch), in stored order. */
  @android.webkit.JavascriptInterface
  public String smsEvents(String since) {
    try {
      long s = Long.parseLong(since);
      // The stored ring is a JSON array of objects with a t timestamp. An entry without t reads as
      // 0 and so is dropped for any non-negative since.
      JSONArray ring = new JSONArray(Bundles.prefs(act).getString("sms", "[]"));
      JSONArray out = new JSONArray();
      for (int i = 0; i < ring.length(); i++)
        if (ring.getJSONObject(i).optLong("t") > s) out.put(ring.get(i));
      return out.toString();
    } catch (Exception e) { return "[]"; }
  }

  /** History pass: inbox messages newer than `days` days that Bundles finds interesting,
      at most 200. Oldest first, each with sub + carrier so the host attributes credits to
      the right SIM. */
  @android.webkit.JavascriptInterface
  public String smsScan(String days) {
    JSONArray out = new JSONArray();
    // Without READ_SMS this answers an empty array rather than an error.
    if (!granted(act, android.Manifest.permission.READ_SMS)) return out.toString();
    Cursor c = null;
    try {
      // days is converted to milliseconds, so "7" gives a cut of now minus 604,800,000. The inbox
      // date column is epoch milliseconds, which matches this cut.
      long cut = System.currentTimeMillis() - Long.parseLong(days) * 86400000L;
      c = act.getContentResolver().query(Uri.parse("content://sms/inbox"), null,
          "date > ?", new String[]{ String.valueOf(cut) }, "date ASC");
      if (c == null) return out.toString();
      // getColumnIndex gives -1 for absent columns; address and sub_id are guarded below.
      int ib = c.getColumnIndex("body"), id = c.getColumnIndex("date");
      int ia = c.getColumnIndex("address"), isub = c.getColumnIndex("sub_id");
      // The cap of 200 counts only kept messages. Because rows come in ascending date order, the
      // oldest 200 matches are returned when more exist.
      while (c.moveToNext() && out.length() < 200) {
        String body = c.getString(ib);
        if (!Bundles.interesting(body)) continue;   // never reaches the host
        JSONObject j = new JSONObject();
        // When the provider has no sub_id column, sub is -1 and the carrier lookup is asked about
        // -1.
        int sub = isub >= 0 ? c.getInt(isub) : -1;
        j.put("t", c.getLong(id));
        j.put("from", ia >= 0 ? c.getString(ia) : "");
        j.put("body", body);
        j.put("sub", sub);
        j.put("carrier", Bundles.carrier(act, sub)); // carrier of the receiving SIM
        out.put(j);
      }
    } catch (Exception e) { } finally { if (c != null) c.close(); }
    // This line is also reached after the catch, so a failure mid-scan still answers the messages
    // gathered so far; the cursor is closed in finally either way.
    return out.toString();
  }

  /** Bytes counted since `sinceMs` (ms epoch) over all SIMs. */
  @android.webkit.JavascriptInterface
  public String usageSince(String since) { return usageSinceSim(since, "-1"); }

  /** Usage within [since, now) for one SIM (-1 = global), with whether the number is exact. */
  @android.webkit.JavascriptInterface
  public String usageSinceSim(String since, String subStr) {
    JSONObject r = new JSONObject();
    try {
      // The window always ends at the moment of this call.
      long from = Long.parseLong(since), to = System.currentTimeMillis();
      int sub = Integer.parseInt(subStr);
      long u = Meter.usedBetween(act, from, to, sub);       // meter's exact delta over the window
      // exact tells the page whether bytes is a measured figure. The branches try, in order: the
      // meter, a known zero for a non-data SIM, Android's pro-rated figure, and finally the
      // meter's day count, marked inexact.
      if (u >= 0) { r.put("bytes", u); r.put("exact", true); }
      else if (sub >= 0 && sub != Bundles.dataSub()) {
        r.put("bytes", 0); r.put("exact", true);    // a non-data SIM carried nothing - known-zero, not a gap
      } else if (hasUsage(act)) {
        u = androidBetween(from, to);
        // -1 is "unknown" - never dress it up as a known zero
        r.put("bytes", Math.max(0, u)); r.put("exact", u >= 0);
      } else { r.put("bytes", Meter.today(act)); r.put("exact", false); }
    } catch (Exception e) { try { r.put("bytes", 0); r.put("exact", false); } catch (Exception x) { } }
    return r.toString();
  }

  /** Today's mobile bytes: the larger of the meter's day count and Android's device
      summary since local midnight (the latter only with usage access). */
  @android.webkit.JavascriptInterface
  public String today() {
    // The meter's own day count is used even without usage access.
    long own = Meter.today(act);
    long sys = 0;
    if (hasUsage(act)) {
      try {
        Calendar c = Calendar.getInstance();
        // This is local midnight of the current day in the default time zone; the summary runs
        // from there to now.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        NetworkStatsManager nsm =
          (NetworkStatsManager) act.getSystemService(Context.NETWORK_STATS_SERVICE);
        NetworkStats.Bucket b = nsm.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId(),
          c.getTimeInMillis(), System.currentTimeMillis());
        // querySummaryForDevice folds everything into one bucket, so rx plus tx is the device-wide
        // mobile traffic for the day.
        sys = b != null ? b.getRxBytes() + b.getTxBytes() : 0;
      } catch (Exception e) { }
    }
    // Neither source can pull the figure below the other. For example, meter 120 MB and Android
    // 150 MB give 150 MB.
    return String.valueOf(Math.max(own, sys));
  }

  /** The subscriber id for the NetworkStats queries: null on API 29+, otherwise the
      SIM's subscriber id ("" when unavailable). */
  String subscriberId() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null;   // not readable there
      TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
      // Versions before API 29 need the id. An empty string is passed when the id is null or
      // reading it throws, which happens for example without READ_PHONE_STATE.
      String s = tm.getSubscriberId(); return s == null ? "" : s;
    } catch (Exception e) { return ""; }
  }

  /** Per-app data usage on the mobile network for [from,to), for "what is eating my bundle".
      Returns up to 40 [{label, bytes, pkg, icon}...], largest first. If usage access is
      missing, answers an "error" object instead of throwing. */
  @android.webkit.JavascriptInterface
  public String appUsage(String from, String to) {
    // The answer is an error object, not an array, so the page must check for error before
    // iterating.
    if (!hasUsage(act)) return "{\"error\":\"usage\"}";
    try {
      long f = Long.parseLong(from), t = Long.parseLong(to);
      NetworkStatsManager nsm =
        (NetworkStatsManager) act.getSystemService(Context.NETWORK_STATS_SERVICE);
      // Summary buckets are split by uid and by other dimensions, so one uid can appear several
      // times; they are summed per uid first.
      NetworkStats ns = nsm.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId(), f, t);
      NetworkStats.Bucket b = new NetworkStats.Bucket();
      java.util.HashMap<Integer, Long> per = new java.util.HashMap<>();
      while (ns.hasNextBucket()) {
        ns.getNextBucket(b);
        int uid = b.getUid();
        long tot = b.getRxBytes() + b.getTxBytes();
        Long cur = per.get(uid); per.put(uid, (cur == null ? 0 : cur) + tot);
      }
      ns.close();
      PackageManager pm = act.getPackageManager();
      java.util.HashMap<String, JSONObject> byLabel = new java.util.HashMap<>();
      for (java.util.Map.Entry<Integer, Long> en : per.entrySet()) {
        // Uids with less than 1 KiB in the window are dropped.
        long bytes = en.getValue(); if (bytes < 1024) continue;
        int uid = en.getKey(); String[] pkgs = pm.getPackagesForUid(uid);
        String label, pkg = null;
        if (uid == android.os.Process.SYSTEM_UID || uid == 0) label = "Android system";  // system and root uids
        else if (uid == NetworkStats.Bucket.UID_REMOVED) label = "Removed apps";  // data of apps uninstalled meanwhile
        else if (uid == NetworkStats.Bucket.UID_TETHERING) label = "Hotspot";  // tethering traffic
        else if (pkgs != null && pkgs.length > 0) {
          // A shared uid can own several packages; only the first one gives the row its name and
          // icon.
          pkg = pkgs[0];
          try { label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
          catch (Exception e) { label = pkg; }
        } else label = "Other apps";
        // Fold per-uid into per-app, merged by label.
        JSONObject acc = byLabel.get(label);
        // Rows merge by label, so uids with the same label sum into one row, and that row keeps
        // the pkg and icon of whichever uid HashMap iteration met first.
        if (acc == null) { acc = new JSONObject(); acc.put("label", label); acc.put("bytes", 0L); if (pkg != null) { acc.put("pkg", pkg); String ic = icon(pm, pkg); if (ic != null) acc.put("icon", ic); } byLabel.put(label, acc); }
        acc.put("bytes", acc.getLong("bytes") + bytes);
      }
      java.util.List<JSONObject> sorted = new java.util.ArrayList<>(byLabel.values());
      java.util.Collections.sort(sorted, new java.util.Comparator<JSONObject>() {
        // Sorted in descending order of bytes. Collections.sort is stable, so rows with equal
        // bytes stay in map iteration order.
        public int compare(JSONObject a, JSONObject b) { return Long.compare(b.optLong("bytes"), a.optLong("bytes")); }
      });
      JSONArray out = new JSONArray();
      // At most 40 rows are returned, and each may carry an icon data-URL.
      for (int i = 0; i < sorted.size() && i < 40; i++) out.put(sorted.get(i));
      return out.toString();
    } catch (SecurityException e) { return "{\"error\":\"usage\"}"; }
    catch (Exception e) { return "{\"error\":\"fail\"}"; }
  }

  /** Per-app launcher icon as a tiny base64 PNG data-URL for the breakdown. Cached.
      Null on any trouble, so the list just doesn't show that icon. */
  static String icon(PackageManager pm, String pkg) {
    // containsKey is used rather than a null check, so cached nulls also count as hits.
    if (ICONS.containsKey(pkg)) return ICONS.get(pkg);
    String r = null;
    try {
      android.graphics.drawable.Drawable dr = pm.getApplicationIcon(pkg);
      // The icon is drawn at 72 by 72 pixels whatever its own size; setBounds scales it into the
      // bitmap.
      int px = 72;                                  // row-avatar size
      android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888);
      android.graphics.Canvas cv = new android.graphics.Canvas(bm);
      dr.setBounds(0, 0, px, px); dr.draw(cv);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the base64 on one
      // line, as a data-URL needs.
      bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
      r = "data:image/png;base64," + android.util.Base64.encodeToString(os.toByteArray(), android.util.Base64.NO_WRAP);
    } catch (Exception e) { /* leave null */ }
    ICONS.put(pkg, r); return r;
  }

  /** Main-thread handler for UI work and JS callbacks. */
  final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

  /** Mobile bytes per local day for the last `days` days, oldest first, from device
      summary buckets. Days Android can't answer count 0. */
  @android.webkit.JavascriptInterface
  public String daily(String days) {
    // Uses the same error shape as appUsage when usage access is missing.
    if (!hasUsage(act)) return "{\"error\":\"usage\"}";
    try {
      int n = Integer.parseInt(days);
      NetworkStatsManager nsm =
        (NetworkStatsManager) act.getSystemService(Context.NETWORK_STATS_SERVICE);
      JSONArray out = new JSONArray();   // oldest day first
      String sid = subscriberId();
      // i counts down so that index 0 is the oldest day. With days "3" the output is the day
      // before yesterday, then yesterday, then today.
      for (int i = n - 1; i >= 0; i--) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Stepping back whole calendar days from today's midnight keeps each slot a local day,
        // even on days with a clock change.
        c.add(Calendar.DAY_OF_YEAR, -i);
        long f = c.getTimeInMillis(); c.add(Calendar.DAY_OF_YEAR, 1);
        // Today's window ends now rather than at the next midnight.
        long t = Math.min(c.getTimeInMillis(), System.currentTimeMillis());
        long day = 0;
        // A refused query counts that day as 0 and does not stop the other days.
        try {
          NetworkStats.Bucket b = nsm.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, sid, f, t);
          if (b != null) day += b.getRxBytes() + b.getTxBytes();
        } catch (Exception e) { /* unavailable -> 0 */ }
        out.put(day);
      }
      return out.toString();
    } catch (Exception e) { return "{\"error\":\"fail\"}"; }
  }

  /** Hourly gross bytes for the last `days` days, oldest hour first, from the mobile
      detail buckets, prorated into hour slots. */
  @android.webkit.JavascriptInterface
  public String hourly(String days) {
    if (!hasUsage(act)) return "{\"error\":\"usage\"}";
    try {
      int n = Integer.parseInt(days);
      Calendar end = Calendar.getInstance();
      // Now is rounded down to the hour, so the last slot is the current, partial hour.
      end.set(Calendar.MINUTE, 0); end.set(Calendar.SECOND, 0); end.set(Calendar.MILLISECOND, 0);
      end.add(Calendar.HOUR_OF_DAY, 1);              // next hour start (covers the current hour)
      long t = end.getTimeInMillis();
      // f lies exactly n×24 hours before t, matching the array length. For example, days "2" gives
      // 48 slots, with slot i covering [f + i hours, f + i+1 hours).
      long f = t - (long) n * 24 * 3600 * 1000;
      long HOUR = 3600 * 1000;
      long[] h = new long[n * 24];
      NetworkStatsManager nsm =
        (NetworkStatsManager) act.getSystemService(Context.NETWORK_STATS_SERVICE);
      NetworkStats ns;
      try {
       ns = nsm.queryDetails(ConnectivityManager.TYPE_MOBILE, subscriberId(), f, t);
      } catch (Exception e) {
       // Detail query refused - fall back to 2-hour device summaries.
       return hourlyFromBlocks(nsm, f, t, n);
      }
      NetworkStats.Bucket b = new NetworkStats.Bucket();
      while (ns.hasNextBucket()) {
        ns.getNextBucket(b);
        // The bucket is clamped to the window, but tot still holds the whole bucket's bytes.
        long bs = Math.max(b.getStartTimeStamp(), f);
        long be = Math.min(b.getEndTimeStamp(), t);
        long tot = b.getRxBytes() + b.getTxBytes();
        if (be <= bs || tot <= 0) continue;
        // This is the full, unclamped length, so the part of a bucket outside [f, t) is dropped in
        // proportion rather than pushed into the edge slots.
        long bLen = b.getEndTimeStamp() - b.getStartTimeStamp();
        // Rounds bs down to the start of its hour slot, measured from f. For example, with f at
        // 00:00 and bs at 09:30, hs is 09:00.
        long hs = bs - ((bs - f) % HOUR);            // this block's first hour slot
        for (long x = hs; x < be; x += HOUR) {
          int idx = (int) ((x - f) / HOUR);
          if (idx < 0 || idx >= h.length) continue;
          // The overlap of the clamped bucket with this hour. A 09:30–10:30 bucket of 100 bytes
          // gives 50 to the 09:00 slot and 50 to the 10:00 slot.
          long seg = Math.min(be, x + HOUR) - Math.max(bs, x);
          // The cast truncates each share, so slot totals can fall a few bytes short of the bucket
          // total.
          if (seg > 0) h[idx] += (long) (tot * ((double) seg / bLen));
        }
      }
      ns.close();
      JSONArray out = new JSONArray();
      for (long v : h) out.put(v); return out.toString();
    } catch (SecurityException e) { return "{\"error\":\"usage\"}"; }
    catch (Exception e) { return "{\"error\":\"fail\"}"; }
  }

  /** Hourly bytes for [f, t) from 2-hour device summaries, each split evenly over its
      two hours. Any failing query answers an error object. */
  String hourlyFromBlocks(NetworkStatsManager nsm, long f, long t, int n) {
    // Blocks are aligned to 2-hour multiples of the epoch, not to f, so the first block can begin
    // an hour before f.
    long BLOCK = 2 * 3600 * 1000L;                   // 2h blocks
    long HOUR = 3600 * 1000L;
    long[] h = new long[n * 24];
    for (long bs = f / BLOCK * BLOCK; bs < t; bs += BLOCK) {
      try {
        NetworkStats.Bucket b = nsm.querySummaryForDevice(
          ConnectivityManager.TYPE_MOBILE, subscriberId(), bs, bs + BLOCK);
        long tot = b == null ? 0 : b.getRxBytes() + b.getTxBytes();
        // Integer halving drops an odd byte; a block of 301 bytes puts 150 in each hour.
        long each = tot / 2;                         // 2h spread evenly over 2 hours
        for (long x = bs; x < bs + BLOCK; x += HOUR) {
          int idx = (int) ((x - f) / HOUR);
          // x >= f drops the half of an early first block that lies before the window.
          if (x >= f && idx >= 0 && idx < h.length) h[idx] += each;
        }
      } catch (Exception e) { return "{\"error\":\"fail\"}"; }
    }
    JSONArray out = new JSONArray();
    for (long v : h) out.put(v); return out.toString();
  }

  /** Current network status from Net. */
  @android.webkit.JavascriptInterface
  public String net() { return Net.status(act).toString(); }

  /** Probe Android's connectivity-check endpoint six times in the background; reports the
      median latency (first attempt excluded, -1 if none) and the failure count to DM_onProbe. */
  @android.webkit.JavascriptInterface
  public void probe(final String id) {
    // Runs on its own thread because six blocking requests, each with 4 s connect and 4 s read
    // timeouts, can take up to about 48 s; the result returns through js.
    new Thread(new Runnable() { public void run() {
      java.util.List<Long> ms = new java.util.ArrayList<Long>();
      int failed = 0;
      for (int i = 0; i < 6; i++) try {
        long t0 = System.nanoTime();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
          new java.net.URL("https://connectivitycheck.gstatic.com/generate_204").openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(4000);
        // Keep-alive lets later attempts reuse the connection, so their timings reflect the round
        // trip rather than connection setup.
        c.setUseCaches(false); c.setRequestProperty("Connection", "keep-alive");
        int code = c.getResponseCode();
        long dt = (System.nanoTime() - t0) / 1000000L;
        java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        // The body is read to the end and closed so that the connection can return to the pool for
        // the next attempt.
        if (in != null) { while (in.read() != -1) {} in.close(); }
        // Attempt 0 is never counted as a time or as a failure, so at most five samples and five
        // failures are reported.
        if (code == 204 || code == 200) { if (i > 0) ms.add(dt); }   // first = cold connect
        else if (i > 0) failed++;
      } catch (Exception e) { if (i > 0) failed++; }
      long med = -1;
      // Takes the upper median of the sorted samples: 40, 45, 50, 60, 90 give 50, and four samples
      // use index 2, the higher middle value.
      if (!ms.isEmpty()) { java.util.Collections.sort(ms); med = ms.get(ms.size() / 2); }
      // quote turns the id into an escaped JS string literal, and the page function is checked
      // first, so a page without a handler raises no script error.
      js("window.DM_onProbe&&DM_onProbe(" + JSONObject.quote(id) + "," + med + "," + failed + ")");
    }}).start();
  }

  /** Open the SIM settings, falling back to the wireless settings. */
  @android.webkit.JavascriptInterface
  public void openSimSettings() {
    ui.post(new Runnable() { public void run() {
      // Net supplies the preferred intent; if no activity handles it, the general wireless
      // settings open instead.
      try { act.startActivity(Net.simSettings(act)); }
      catch (Exception e) {
        try { act.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); }
        catch (Exception x) { /* nothing opens */ }
      }
    }});
  }

  /**
   * Every callback into the page goes through here, so evaluateJavascript runs on the main thread
   * whatever thread produced the result.
   */
  void js(final String code) {
    ui.post(new Runnable() { public void run() { web.evaluateJavascript(code, null); } });
  }

  /** Send a USSD string on the given SIM (default when subS < 0); the reply or failure
 *  is reported to DM_onUssd. API 26+ with phone permissions; otherwise reports failure. */
  @android.webkit.JavascriptInterface
  public void ussd(final String id, final String subS, final String code) {
    ui.post(new Runnable() { public void run() {
      // The page gets exactly one DM_onUssd per call: false with an empty reply on old versions,
      // without phone permissions, for a bad sub, or when the request throws.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hasPhone(act)) { js("DM_onUssd(" + JSONObject.quote(id) + ",false,'')"); return; }
      try {
        TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        int sub = Integer.parseInt(subS);
        // A manager created for the subscription sends on that SIM; a negative sub uses the
        // default manager.
        TelephonyManager tmS = sub >= 0 ? tm.createForSubscriptionId(sub) : tm;
        // The callbacks are delivered on the ui handler, so their js calls only queue another
        // post.
        tmS.sendUssdRequest(code, new TelephonyManager.UssdResponseCallback() {
          public void onReceiveUssdResponse(TelephonyManager t, String req, CharSequence r) {
            js("DM_onUssd(" + JSONObject.quote(id) + ",true," + JSONObject.quote(r == null ? "" : r.toString()) + ")");
          }
          public void onReceiveUssdResponseFailed(TelephonyManager t, String req, int f) {
            js("DM_onUssd(" + JSONObject.quote(id) + ",false,'')");
          }
        }, ui);
      } catch (Exception e) { js("DM_onUssd(" + JSONObject.quote(id) + ",false,'')"); }
    }});
  }

  /** Dial a number (MMI/USSD fallback). With CALL_PHONE place the call directly,
      ON THE GIVEN SIM when the host asks for one (subId >= 0) - so the user isn't
      bounced through the dual-SIM chooser every time; otherwise open the dialer
      pre-filled (works without the permission too). */
  @android.webkit.JavascriptInterface
  public void dial(final String code, final String subS) {
    ui.post(new Runnable() { public void run() {
      // Uri.encode escapes characters such as # that would otherwise cut the tel URI short, which
      // matters for USSD and MMI codes.
      Uri u = Uri.parse("tel:" + Uri.encode(code));
      boolean call = Bridge.granted(act, android.Manifest.permission.CALL_PHONE);
      // ACTION_CALL needs CALL_PHONE, so without it the dialer opens prefilled instead.
      Intent intent = new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL, u);
      try {
        int sub = Integer.parseInt(subS);
        // Matching a phone account to a subscription uses getSubscriptionId(PhoneAccountHandle),
        // which needs API 30 and READ_PHONE_STATE; otherwise the SIM choice is left to the system.
        if (call && sub >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Bridge.granted(act, android.Manifest.permission.READ_PHONE_STATE)) {
          android.telecom.TelecomManager tc = (android.telecom.TelecomManager) act.getSystemService(Context.TELECOM_SERVICE);
          TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
          // The first account whose subscription matches is used; if none matches, the extra stays
          // unset.
          for (android.telecom.PhoneAccountHandle h : tc.getCallCapablePhoneAccounts())
            if (tm.getSubscriptionId(h) == sub) { intent.putExtra(android.telecom.TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h); break; }
        }
      } catch (Exception e) { /* no SIM match: stock chooser */ }
      // If the call intent fails, the plain prefilled dialer is tried instead.
      try { act.startActivity(intent); }
      catch (Exception e) { try { act.startActivity(new Intent(Intent.ACTION_DIAL, u)); } catch (Exception x) { /* nothing opens */ } }
    }});
  }

  /** Open system settings/permission UI for a capability. requestPermissions() is
      silent once the user has denied a dialog twice - so a button that only ever calls
      it is a button that does nothing. When the user has asked twice and it still isn't
      granted, send them to the app's own settings page, where the permission is a switch
      they can actually flip. `kind`: usage|overlay|phone|sms|notif. */
  @android.webkit.JavascriptInterface
  public void requestPerm(final String kind) {
    ui.post(new Runnable() { public void run() {
      // Any failure, for example no activity for a settings action, falls back to the app details
      // page.
      try {
        // The ask counters live in the app preferences and grow on every tap, whether or not the
        // user granted.
        android.content.SharedPreferences ap = act.getSharedPreferences("app", Context.MODE_PRIVATE);
        if ("usage".equals(kind))
          act.startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
        else if ("overlay".equals(kind))
          act.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + act.getPackageName())));
        else if ("phone".equals(kind)) {
          int asked = ap.getInt("askedPhone", 0);
          // From the third tap, if the permission is still missing, the details page opens instead
          // of the dialog. Request code 1 identifies this ask in the Activity's result callback.
          if (asked >= 2 && !hasPhone(act)) openDetails(act.getPackageName());
          else act.requestPermissions(new String[]{ android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE }, 1);
          ap.edit().putInt("askedPhone", asked + 1).apply();
        }
        else if ("sms".equals(kind)) {
          int asked = ap.getInt("askedSms", 0);
          // Only READ_SMS is checked here, although RECEIVE_SMS is requested along with it.
          if (asked >= 2 && !granted(act, android.Manifest.permission.READ_SMS)) openDetails(act.getPackageName());
          else act.requestPermissions(new String[]{ android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS }, 3);
          ap.edit().putInt("askedSms", asked + 1).apply();
        }
        else if ("notif".equals(kind)) {
          int asked = ap.getInt("askedNotif", 0);
          // Below API 33 there is no runtime permission, so the settings page opens on the first
          // tap.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && asked < 2)
            act.requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 2);
          else { // exhausted, or pre-13 where nothing in-app can turn notifications on
            Intent n = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            n.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, act.getPackageName());
            act.startActivity(n);
          }
          // The counter grows even when the settings page opened instead of a dialog.
          ap.edit().putInt("askedNotif", asked + 1).apply();
        }
      } catch (Exception e) { openDetails(act.getPackageName()); }
    }});
  }

  /**
   * If no activity can show the details page, this does nothing.
   */
  void openDetails(String pkg) {
    try { act.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", pkg, null))); } catch (Exception e) { }
  }

  @android.webkit.JavascriptInterface
  public void openAppSettings(final String pkg) { ui.post(new Runnable() { public void run() { openDetails(pkg); }}); }

  /**
   * Every share is wrapped in a chooser and posted to the main thread; if nothing can receive it,
   * the share is dropped.
   */
  void send(final Intent intent, final String title) {
    ui.post(new Runnable() { public void run() {
      try { act.startActivity(Intent.createChooser(intent, title)); } catch (Exception e) { }
    }});
  }

  /** Send this APK file itself plus text. */
  @android.webkit.JavascriptInterface
  public void shareApp(String text) {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("application/vnd.android.package-archive");
    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://cm.laji.mydata.files/mydata.apk"));
    i.putExtra(Intent.EXTRA_TEXT, text);
    // The read grant lets the app picked in the chooser open the content URI.
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    send(i, "Send myData");
  }

  /** Share a text message. */
  @android.webkit.JavascriptInterface
  public void shareText(String text) {
    Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
    i.putExtra(Intent.EXTRA_TEXT, text);
    send(i, "Share myData");
  }

  /** Share a generated image (a dataUrl) plus text - for the "my month" card.
      Written into our own cache and shared through our FileProvider, so the
      receiving app can read it. Falls back to plain text if anything goes wrong. */
  @android.webkit.JavascriptInterface
  public void shareImage(String dataUrl, String text) {
    try {
      // Everything after the first comma is the base64 payload. A string with no comma is decoded
      // whole, because indexOf gives -1.
      int comma = dataUrl.indexOf(','); byte[] bytes = android.util.Base64.decode(dataUrl.substring(comma + 1), android.util.Base64.DEFAULT);
      // The file name is fixed, so each share overwrites the previous card.
      java.io.File f = new java.io.File(act.getCacheDir(), "card.png");
      java.io.FileOutputStream o = new java.io.FileOutputStream(f); o.write(bytes); o.close();
      Intent i = new Intent(Intent.ACTION_SEND); i.setType("image/png");
      i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://cm.laji.mydata.files/card.png"));
      i.putExtra(Intent.EXTRA_TEXT, text); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      send(i, "Share my month");
    } catch (Exception e) { shareText(text); }
  }

  /** The last meter JSON pushed by the host; repeats are ignored. */
  String lastMeter = "";

  /** The host pushes the meter. Persist it and make sure the resident service is running. */
  @android.webkit.JavascriptInterface
  public void pushMeter(String meter) {
    // lastMeter is set before parsing, so a repeat of a string that failed to parse is skipped as
    // well.
    if (meter == null || meter.equals(lastMeter)) return;   // unchanged -> nothing to do
    lastMeter = meter;
    // Locks on Bundles.class so that this read, compare and save does not interleave with any
    // other code locking the same class.
    synchronized (Bundles.class) {
      try {
        JSONObject incoming = new JSONObject(meter);
        // The incoming meter may be older than the stored one: never let it write back
        // a stale counter or stale bundle balances.
        JSONObject live = Bundles.info(act);
        long incomingRaw = incoming.optLong("cum", -1), liveRaw = live.optLong("cum", -1);
        // Applies only when the host's counter is behind the stored one. For example, stored cum
        // 5000 against incoming 4000 gives the incoming bundles the stored left values and sets
        // cum to 5000.
        if (incomingRaw >= 0 && liveRaw > incomingRaw) {
          JSONArray incBundles = incoming.optJSONArray("bundles");
          JSONArray liveBundles = live.optJSONArray("bundles");
          if (incBundles != null && liveBundles != null) {
            for (int i = 0; i < incBundles.length(); i++) {
              JSONObject inc = incBundles.getJSONObject(i);
              for (int j = 0; j < liveBundles.length(); j++) {
                JSONObject cur = liveBundles.getJSONObject(j);
                // Bundles are matched by id. Bundles new to the host keep their own left, and
                // stored bundles the host no longer sends are dropped.
                if (cur.optString("id").equals(inc.optString("id"))) {
                  // The fallback order is the stored left, then the incoming left, then 0.
                  inc.put("left", cur.optDouble("left", inc.optDouble("left", 0)));
                  break;
                }
              }
            }
          }
          incoming.put("cum", liveRaw);
        }
        // no counter from the host: take the meter's own
        if (incomingRaw < 0) incoming.put("cum", Meter.cum(act));
        // day is taken from the stored info when present, otherwise from Bundles.today, so the
        // host need not send it.
        if (!incoming.has("day")) incoming.put("day",
          live.has("day") ? live.optString("day") : Bundles.today());
        // If anything above throws, the raw string is written unchanged to the info key of the
        // meter preferences.
        Bundles.save(act, incoming);
      } catch (Exception e) { act.getSharedPreferences("meter", Context.MODE_PRIVATE).edit().putString("info", meter).apply(); }
    }
    // Runs for every new push, even one that failed to parse.
    ensureService(act);
  }

  /** Overlay mini-gauge on/off. If turning it on without "draw over other apps", send the
      user to the system toggle - the permission can't be granted from inside the page. */
  @android.webkit.JavascriptInterface
  public void setMini(boolean on) {
    android.content.SharedPreferences p =
      act.getSharedPreferences("meter", Context.MODE_PRIVATE);
    try {
      // Edits the same info key of the meter preferences directly, outside the Bundles lock; an
      // empty store starts from an empty object.
      JSONObject j = new JSONObject(p.getString("info", "{}"));
      j.put("mini", on);
      p.edit().putString("info", j.toString()).apply();
    } catch (Exception e) { }
    ensureService(act);
    // The flag is saved and the service started before the permission page opens. requestPerm only
    // posts, so this returns at once.
    if (on && !android.provider.Settings.canDrawOverlays(act)) requestPerm("overlay");
  }

  /** Start the resident meter service (foreground on API 26+). */
  static void ensureService(Context c) {
    try {
      Intent svc = new Intent(c, MeterService.class);
      // From API 26 the start must be a foreground one, and the service then has to call
      // startForeground soon after starting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(svc);
      else c.startService(svc);
    } catch (Exception e) { }
  }

  /** Short haptic tick. */
  @android.webkit.JavascriptInterface
  public void vibrate(int ms) {
    try {
      android.os.Vibrator v = (android.os.Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
      // Amplitude 60 on the 1–255 scale; older versions take only a duration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        v.vibrate(android.os.VibrationEffect.createOneShot(ms, 60));
      else v.vibrate(ms);
    } catch (Exception e) { /* no vibrator - silent */ }
  }
}
