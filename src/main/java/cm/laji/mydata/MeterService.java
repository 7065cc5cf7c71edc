/*
 * Runs as a sticky foreground service whose main-thread loop calls tick every 2 seconds. Each tick
 * reads the cumulative counter from Meter and keeps both a smoothed rate and a rolling five-minute
 * rate. It then asks Bundles for the live bundles and their remaining amounts, updates a floating
 * overlay bubble, and refreshes the ongoing notification every fifth tick. Renewal, low-balance
 * and SIM-switch alerts come from the same pass, and SharedPreferences keys stop them repeating. A
 * default-network callback stores the time of a connection loss in lostSince, posting to the same
 * handler so that all state stays on the main thread.
 */
package cm.laji.mydata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that reads the traffic counters every 2 seconds, updates the live
 * speed + "runs out in" notification, decides when to alert about renewal or a low
 * balance, and floats a small draggable bubble over other apps.
 */
public class MeterService extends Service {

    /**
     * Channel ids: the meter channel is low importance and carries the ongoing notification; the
     * alerts channel is high importance and carries renewal, low-balance and SIM-switch alerts.
     */
    static final String CH_METER = "meter", CH_ALERT = "alerts";
    /**
     * Bytes per mebibyte; counters are in bytes, and every amount shown is derived by dividing by
     * this.
     */
    static final double MB = 1048576.0;
    Handler h;
    WindowManager wm;
    View dot; TextView tLine;

    // live-rate state
    long lastC = -1, lastT = 0; double rate = 0;       // MB/min, smoothed
    /**
     * Counts ticks so the notification is rebuilt only on multiples of 5, which is every 10
     * seconds at the 2-second loop.
     */
    int ticks = 0;
    /**
     * Ring buffer of tick times and counter readings; 160 slots at one sample per 2 seconds span
     * 320 seconds, just over the 5-minute window rate5 looks back through.
     */
    final long[] ringT = new long[160], ringC = new long[160];
    /**
     * Total samples ever written; the slot index is ringN modulo the buffer length.
     */
    int ringN = 0;
    /**
     * lostSince holds when the default network was lost and is 0 while online; lostNotified makes
     * the SIM-switch suggestion fire once per outage.
     */
    long lostSince = 0; boolean lostNotified = false;

    /**
     * The catch keeps the loop alive: a failing tick is skipped and the next one is still posted 2
     * seconds later.
     */
    final Runnable loop = new Runnable() {
        public void run() { try { tick(); } catch (Exception ignored) {} h.postDelayed(this, 2000); }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        h = new Handler(Looper.getMainLooper());
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 and must be created before anything is posted to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel meterChannel = new NotificationChannel(CH_METER, "Live meter", NotificationManager.IMPORTANCE_LOW);
            meterChannel.setShowBadge(false); nm.createNotificationChannel(meterChannel);
            nm.createNotificationChannel(new NotificationChannel(CH_ALERT, "Renewal and network alerts", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification first = build("myData", "Starting the meter", -1);
        // From API 34 a foreground service type must be passed; this one declares special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(1, first, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, first);
        // The network watcher starts before the first tick, so a loss can be timestamped from the
        // start.
        watchNetwork(); h.post(loop);
    }

    /**
     * Removing before posting keeps a single loop chain; otherwise repeated start requests would
     * stack runnables and tick several times per 2 seconds. START_STICKY asks the system to
     * recreate the service if it is killed.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { h.removeCallbacks(loop); h.post(loop); return START_STICKY; }

    /**
     * Bundle info is stored as a JSON string under "info"; a missing value yields an empty object
     * and a malformed one is caught, so this never returns null.
     */
    JSONObject info() { try { return new JSONObject(getSharedPreferences("meter", MODE_PRIVATE).getString("info", "{}")); }
        catch (Exception e) { return new JSONObject(); } }

    /**
     * Negative amounts clamp to 0. For example, 512.4 gives "512 MB", 2048 gives "2.00 GB", and
     * 15360 gives "15.0 GB", since from 10 GB only one decimal is shown.
     */
    static String fmt(double mb) {
        if (mb < 0) mb = 0;
        return mb >= 1024 ? String.format(Locale.US, mb >= 10240 ? "%.1f GB" : "%.2f GB", mb / 1024)
                          : String.format(Locale.US, "%d MB", Math.round(mb));
    }
    /**
     * For example, 0.5 gives "under a minute", 45.4 gives "45 min", and 150 gives "2.5 hours".
     */
    static String mins(double m) {
        if (m < 1) return "under a minute";
        if (m < 90) return Math.round(m) + " min";
        return String.format(Locale.US, "%.1f hours", m / 60.0);
    }

    /** Rolling rate over up to the last 5 minutes from a ring buffer of (time, counter), so
     *  the readout doesn't flatten into a single average across idle minutes. */
    double rate5(long now, long c) {
        // Stores the current sample first, so the newest slot is always (ringN - 1) modulo the
        // length.
        int idx = ringN % ringT.length; ringT[idx] = now; ringC[idx] = c; ringN++;
        int filled = Math.min(ringN, ringT.length);
        long oldT = now, oldC = c;
        // Walks from newest to oldest and stops at the first sample older than 5 minutes, leaving
        // oldT and oldC at the oldest sample still inside the window.
        for (int i = 0; i < filled; i++) {
            int j = (ringN - 1 - i) % ringT.length; if (j < 0) j += ringT.length;
            if (now - ringT[j] > 5 * 60 * 1000L) break;        // beyond ~5 minutes is stale
            oldT = ringT[j]; oldC = ringC[j];
        }
        long dt = now - oldT;
        // With under 30 seconds of history, or a counter that went backwards, the smoothed rate is
        // returned instead. Example: 150 MB over 300000 ms gives 150 / 5 = 30 MB/min.
        if (dt < 30000 || c < oldC) return rate;
        return (c - oldC) / MB / (dt / 60000.0);
    }

    void tick() {
        long now = System.currentTimeMillis();
        long c = Meter.cum(this);
        // smoothed rate (for the per-minute figure)
        if (lastC >= 0 && c >= lastC && now > lastT) {
            double inst = (c - lastC) / MB / ((now - lastT) / 60000.0);
            // Exponential smoothing: with a rate of 2 and an instant reading of 7 MB/min, the new
            // rate is 0.6*2 + 0.4*7 = 4.
            rate = 0.6 * rate + 0.4 * inst;
        }
        lastC = c; lastT = now;
        double roll = rate5(now, c);

        // Both calls run before info() is read, so anything they store is seen by this tick.
        Bundles.dailyRollover(this);
        NoData.check(this);
        long today = Meter.today(this);
        JSONObject j = info();
        List<JSONObject> liv = Bundles.live(j, now);
        // usable holds one figure per live bundle, in the same order as liv, which the loop below
        // relies on.
        double[] usable = Bundles.allocate(liv, Bundles.usedMB(this, j));

        boolean has = !liv.isEmpty();
        double used = 0, cap = 0; long expAt = 0; String netName = "Data", code = "";
        int subId = -1;
        // used sums those figures and is shown as data left; cap sums each bundle's larger of
        // total and left. The earliest positive expiry wins and brings along that bundle's renewal
        // code and SIM id.
        for (int i = 0; i < liv.size(); i++) {
            JSONObject b = liv.get(i);
            used += usable[i];
            cap += Math.max(b.optDouble("total", 0), b.optDouble("left", 0));
            long e = b.optLong("exp", 0);
            if (e > 0 && (expAt == 0 || e < expAt)) { expAt = e; code = b.optString("code", ""); subId = b.optInt("sub", -1); }
        }
        if (has) netName = liv.get(0).optString("net", "Data");
        // A single bundle uses its own label, defaulting to "bundle"; several give text such as "3
        // bundles".
        String label = liv.size() == 1 ? liv.get(0).optString("label", "bundle") : liv.size() + " bundles";

        // Lead time in minutes (10 by default); both the red colour and the renewal alert compare
        // the countdown against it.
        int lead = j.optInt("lead", 10);
        // Uses the rolling rate; below 0.05 MB/min the estimate is treated as unlimited. Example:
        // 300 MB at 5 MB/min gives 60 minutes.
        double minsLeft = roll > 0.05 ? used / roll : Double.MAX_VALUE;
        double minsExp = expAt > 0 ? (expAt - now) / 60000.0 : Double.MAX_VALUE;
        // The readout uses the smoothed rate, while the time estimates above use the rolling one.
        String line = rate < 0.05 ? "Idle" : String.format(Locale.US, "▼ %.1f MB/min", rate);
        // Percentage of capacity left, or -1 when no capacity is known, which disables the
        // percentage-based colour and alert. Example: 45 of 300 gives 15.
        int pct = cap > 0 ? (int) Math.round(used / cap * 100) : -1;

        // The bubble shows unless "mini" is off, and only while overlay permission is held;
        // revoking the permission removes the bubble on the next tick.
        boolean floating = j.optBoolean("mini", true) && Settings.canDrawOverlays(this);

        // ---- floating bubble ----
        if (floating) showBubble(); else hideBubble();
        // bubble stays null when adding the overlay failed, so the views are left alone and
        // showBubble tries again next tick.
        if (bubble != null) {
            String t;
            if (has) {
                // With under an hour of data or validity left, the bubble shows the countdown
                // instead of the rate.
                boolean soon = Math.min(minsLeft, minsExp) < 60;
                t = shortNet(netName) + "  " + fmt(used) + "  ·  " + (soon ? "⏱ " + mins(Math.min(minsLeft, minsExp)) : line);
            } else {
                t = "Today  " + fmt(today / MB) + "  ·  " + line;
            }
            tLine.setText(t);
            // Red when under 15% or when the countdown is within the lead time, amber under 35%,
            // green otherwise; an unknown percentage can only turn red through the countdown.
            int colour = !has ? 0xFF9DBBFF :                   // no bundle, today-only
                         (pct >= 0 && pct < 15) || Math.min(minsLeft, minsExp) < lead ? 0xFFFF6467 :   // red
                         (pct >= 0 && pct < 35) ? 0xFFFFC72C : 0xFF7CE0A0;                             // amber / green
            dotBg.setColor(colour);
        }

        // notification refreshes every ~10s to spare the work
        if (ticks++ % 5 != 0) return;
        if (!has) {
            // No bundle on file: show today's usage, and still catch a lost connection.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(1, build("Used today: " + fmt(today / MB),
                    (rate < 0.05 ? "Idle right now" : String.format(Locale.US, "Using %.1f MB/min right now", rate)) + " · Tap to add your bundle", -1));
            // Same 45-second outage rule as at the end of tick, which this early return never
            // reaches.
            if (lostSince > 0 && !lostNotified && now - lostSince > 45000) { lostNotified = true; suggestSwitch(nm); }
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        double minsNext = Math.min(minsLeft, minsExp);
        // An expired bundle says so. Within 3 hours, the nearer of run-out or expiry is named;
        // otherwise the label appears with the current rate. Example: 40 minutes of data and
        // expiry in 2 hours give "Runs out in about 40 min · label".
        String next = minsExp <= 0 ? label + " has expired"
            : (minsNext < 180 ? (minsLeft < minsExp ? "Runs out in about " + mins(minsLeft)
                                                    : "Expires at " + hhmm(expAt)) + " · " + label
                              : label + " · " + (rate < 0.05 ? "idle" : String.format(Locale.US, "using %.1f MB/min", rate)));
        // pct drives the progress bar; -1 leaves the bar out in build.
        nm.notify(1, build(fmt(used) + " left · " + netName, next, pct));

        SharedPreferences p = getSharedPreferences("meter", MODE_PRIVATE);
        // The key changes only when the stored checkedAt or the label changes, so each alert fires
        // once per snapshot of bundle info instead of every 10 seconds.
        String key = j.optString("checkedAt", "") + "|" + label;
        // Fires when either countdown reaches the lead time; the "soon" prefix and a separate
        // preference keep it independent of the low-balance alert.
        if (Math.min(minsLeft, minsExp) <= lead && !("soon" + key).equals(p.getString("alertSoon", ""))) {
            p.edit().putString("alertSoon", "soon" + key).apply();
            alert(nm, 2, (minsNext <= 0 ? netName + " data has expired"
                : (minsLeft < minsExp ? netName + " data runs out in about " + mins(minsLeft) : netName + " data expires in " + mins(minsExp))),
              code.length() > 0 ? "Renew " + label + " now so you don't get cut off." : "Open myData to buy your next bundle.", code, subId);
        }
        // Low-balance threshold in percent, 20 by default. Example: 15% left against 20 fires
        // once, with id 3, so it sits beside rather than replaces the renewal alert with id 2.
        int lowAt = j.optInt("alert", 20);
        if (pct >= 0 && pct < lowAt && !key.equals(p.getString("alerted", ""))) {
            p.edit().putString("alerted", key).apply();
            alert(nm, 3, netName + " data is at " + pct + "%", fmt(used) + " left on " + label + ".", code, subId);
        }
        // connection lost for over 45 s: suggest another SIM once
        if (lostSince > 0 && !lostNotified && now - lostSince > 45000) { lostNotified = true; suggestSwitch(nm); }
    }

    /**
     * Formats the time of day in the default time zone, for example 14:05.
     */
    static String hhmm(long t) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t)); }

    /** High-importance alert with a one-tap Renew button that dials the renewal code. */
    void alert(NotificationManager nm, int id, String title, String text, String renewPhone, int subId) {
        // Builders before API 26 have no channel, so importance is set through setPriority below.
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH_ALERT)
                                                                                 : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_stat).setColor(0xFF004ADE)
          .setContentTitle(title).setContentText(text).setContentIntent(openApp()).setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) nb.setPriority(Notification.PRIORITY_HIGH);
        // Without a renewal code there is no Renew button, only a tap that opens the app.
        if (renewPhone != null && renewPhone.length() > 0)
            nb.addAction(R.drawable.ic_stat, "Renew", renewIntent(renewPhone, subId));
        nm.notify(id, nb.build());
    }

    /** A tel: intent for the number. If we hold CALL_PHONE it places the call
     *  immediately, pinned to the bundle's SIM (per-call account). Without the
     *  permission it falls back to opening the dialer pre-filled. */
    PendingIntent renewIntent(String phone, int subId) {
        // The permission decides both the intent action and whether the SIM can be pinned below.
        boolean direct = checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                         == PackageManager.PERMISSION_GRANTED;
        Intent call = new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                                 Uri.parse("tel:" + Uri.encode(phone)));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // keep the renewal call on that line (Android 11+ + phone access)
        if (direct && subId >= 0) {
            try {
                // Matching a phone account to a subscription id needs API 30 and phone access;
                // without them the call uses the default line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Net.phonePerm(this)) {
                    TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                    TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // Picks the call-capable account whose subscription matches the bundle's SIM;
                    // any failure leaves the intent unpinned.
                    for (PhoneAccountHandle account : tm.getCallCapablePhoneAccounts())
                        if (tel.getSubscriptionId(account) == subId) { call.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account); break; }
                }
            } catch (Exception ignored) {}
        }
        // Request code 7 with FLAG_UPDATE_CURRENT means every Renew button shares one
        // PendingIntent, refreshed with the latest number.
        return PendingIntent.getActivity(this, 7, call,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The connection has been lost for a while. If another SIM has a strong signal,
     *  suggest switching the data SIM. */
    void suggestSwitch(NotificationManager nm) {
        try {
            JSONArray sims = Net.sims(this);
            JSONObject cur = null, better = null;
            for (int i = 0; i < sims.length(); i++) {
                JSONObject s = sims.getJSONObject(i);
                // The data SIM becomes cur; among the others, better is the one with the highest
                // signal level.
                if (s.optBoolean("data")) cur = s; else if (better == null || s.optInt("level", -1) > better.optInt("level", -1)) better = s;
            }
            // Needs both a current data SIM and an alternative at signal level 3 or more.
            if (cur == null || better == null || better.optInt("level", -1) < 3) return;  // don't nag without a strong alternative
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH_ALERT)
                                                                                     : new Notification.Builder(this);
            nb.setSmallIcon(R.drawable.ic_stat).setColor(0xFF004ADE)
              .setContentTitle(cur.optString("carrier") + " connection lost")
              .setContentText(better.optString("carrier") + " has a strong signal here. Switch your data SIM?")
              .setContentIntent(openApp()).setAutoCancel(true)
              .addAction(R.drawable.ic_stat, "Switch SIM",
                      PendingIntent.getActivity(this, 8, Net.simSettings(this),
                              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) nb.setPriority(Notification.PRIORITY_HIGH);
            // Id 4 is cancelled by mark when the connection comes back.
            nm.notify(4, nb.build());
        } catch (Exception ignored) {}
    }

    // Default-network callback, used to notice when the connection drops
    ConnectivityManager.NetworkCallback netCb;
    void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onLost(Network n) { mark(false); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                    // Wi-Fi counts as online even when unvalidated, while other transports need
                    // validation, so a mobile link without working internet starts the lost timer.
                    boolean ok = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) || c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    mark(ok);
                }
            };
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception ignored) {}
    }
    void mark(boolean online) {
        // Network callbacks arrive off the main thread; posting to the main handler keeps
        // lostSince and lostNotified on the thread that tick runs on.
        h.post(new Runnable() { public void run() {
            // Coming online clears the outage and its notification. A repeated loss keeps the
            // first timestamp, so the 45-second clock is not restarted.
            if (online) {
                if (lostSince > 0) Net.log(MeterService.this, "back");
                lostSince = 0; lostNotified = false;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(4);
            } else if (lostSince == 0) { lostSince = System.currentTimeMillis(); Net.log(MeterService.this, "lost"); }
        }});
    }

    // ---------- floating bubble ----------
    WindowManager.LayoutParams lp;
    LinearLayout bubble;
    GradientDrawable dotBg;
    boolean minimized = false, pressed = false;

    /**
     * Request code 0; SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one.
     */
    PendingIntent openApp() { return PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }

    /**
     * setOnlyAlertOnce keeps the 10-second refreshes silent; a progress of -1 leaves out the bar.
     */
    Notification build(String title, String text, int progress) {
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH_METER)
                                                                                 : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_stat).setColor(0xFF004ADE)
          .setContentTitle(title).setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
          .setShowWhen(false).setContentIntent(openApp()).setCategory(Notification.CATEGORY_STATUS);
        if (progress >= 0) nb.setProgress(100, progress, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) nb.setPriority(Notification.PRIORITY_LOW);
        return nb.build();
    }

    /**
     * Converts dp to pixels, truncating any fraction.
     */
    int dp(float d) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics()); }
    TextView tv(float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
        t.setIncludeFontPadding(false); t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }
    /**
     * Drops a fixed carrier prefix from the network name to keep the bubble text short.
     */
    static String shortNet(String n) { return n.replace("Camtel ", ""); }

    /**
     * Called on every tick while the bubble is wanted, so it builds the views only once, until
     * hideBubble clears bubble.
     */
    void showBubble() {
        if (bubble != null) return;
        // Restores the collapsed state saved by the tap handler.
        minimized = getSharedPreferences("meter", MODE_PRIVATE).getBoolean("minimized", false);

        LinearLayout wrap = bubble = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL); wrap.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pill = new GradientDrawable(); pill.setColor(0x8C140E24); pill.setCornerRadius(dp(40));
        wrap.setBackground(pill);

        dot = new View(this);
        dotBg = new GradientDrawable(); dotBg.setShape(GradientDrawable.OVAL); dotBg.setColor(0xFF7CE0A0);
        dot.setBackground(dotBg);
        wrap.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));

        tLine = tv(12, 0xFFFFFFFF, true); tLine.setSingleLine(true);
        tLine.setShadowLayer(dp(2), 0, dp(0.5f), 0x66000000);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); tl.leftMargin = dp(7);
        wrap.addView(tLine, tl);

        // lp may still be null here and the view is not yet attached, so the layout update inside
        // is guarded and only visibility, padding and alpha take effect.
        applyMinimized();

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                                                  : WindowManager.LayoutParams.TYPE_PHONE;
        // Wraps its content and never takes focus, so typing in other apps is unaffected.
        lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Anchored to the top right, 6 dp from the edge; only the vertical offset is dragged and
        // saved, defaulting to 220 dp.
        lp.gravity = Gravity.TOP | Gravity.END; lp.x = dp(6);
        lp.y = getSharedPreferences("meter", MODE_PRIVATE).getInt("y", dp(220));

        // Tap = minimize / expand. Drag = reposition. Long-press = open the app.
        final Runnable longPress = new Runnable() { public void run() {
            // Clearing pressed stops the following ACTION_UP from also counting as a tap.
            pressed = false; try { openApp().send(); } catch (Exception ignored) {} } };
        wrap.setOnTouchListener(new View.OnTouchListener() {
            float sy; int st; boolean moved;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the starting finger and window positions; the long press fires
                        // after 600 ms unless the finger moves or lifts first.
                        sy = e.getRawY(); st = lp.y; moved = false; pressed = true;
                        h.postDelayed(longPress, 600); return true;
                    case MotionEvent.ACTION_MOVE:
                        int d = (int) (e.getRawY() - sy);
                        // Movement of up to 6 dp still counts as a tap; the window follows the
                        // finger either way, clamped at y = 0.
                        if (Math.abs(d) > dp(6)) { moved = true; h.removeCallbacks(longPress); }
                        lp.y = Math.max(0, st + d);
                        try { wm.updateViewLayout(bubble, lp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        h.removeCallbacks(longPress);
                        // A drag saves the new position, a tap toggles the collapsed state, and a
                        // cancel does neither.
                        if (moved) getSharedPreferences("meter", MODE_PRIVATE).edit().putInt("y", lp.y).apply();
                        else if (pressed && e.getAction() == MotionEvent.ACTION_UP) {
                            minimized = !minimized;
                            getSharedPreferences("meter", MODE_PRIVATE).edit().putBoolean("minimized", minimized).apply();
                            applyMinimized();
                        }
                        pressed = false; return true;
                }
                return false;
            }
        });
        // If the overlay cannot be added, bubble is reset to null so later ticks retry.
        try { wm.addView(bubble, lp); } catch (Exception e) { bubble = null; }
    }

    /**
     * Collapsed shows only the dot, with even padding and 75% opacity.
     */
    void applyMinimized() {
        if (bubble == null) return;
        tLine.setVisibility(minimized ? View.GONE : View.VISIBLE);
        if (minimized) bubble.setPadding(dp(7), dp(7), dp(7), dp(7));
        else bubble.setPadding(dp(10), dp(6), dp(12), dp(6));
        bubble.setAlpha(minimized ? 0.75f : 1f);
        if (lp != null) try { wm.updateViewLayout(bubble, lp); } catch (Exception ignored) {}
    }

    /**
     * Clearing bubble lets showBubble rebuild the overlay later.
     */
    void hideBubble() {
        if (bubble != null) { try { wm.removeView(bubble); } catch (Exception ignored) {} bubble = null; }
    }

    /**
     * Stops the loop first so no tick runs against a removed bubble, then unregisters the network
     * callback.
     */
    @Override public void onDestroy() {
        h.removeCallbacks(loop); hideBubble();
        try { if (netCb != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
