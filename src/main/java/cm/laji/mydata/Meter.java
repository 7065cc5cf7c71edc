/*
 * Keeps a persistent, never-decreasing total of cellular bytes in the "meter" preferences, built
 * from the mobile TrafficStats counters, which reset at boot. Every public reader first calls cum,
 * which passes the live counter and the stored baseline through step, adds only plausible growth,
 * and at times appends a timestamped point to a history string. usedBetween spreads that history
 * across a time window, while mark/usedSince and today keep their own offsets against the same
 * total. All public methods synchronize on the class, so a baseline read and its write-back never
 * interleave with another call.
 */
package cm.laji.mydata;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Meter {
    private Meter() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("meter", Context.MODE_PRIVATE);
    }

    /* cellular rx+tx since boot, or -1 if the counter is unavailable or zero */
    public static long raw() {
        long r = TrafficStats.getMobileRxBytes();
        long t = TrafficStats.getMobileTxBytes();
        if (r < 0 || t < 0) return -1;
        long sum = r + t;
        return sum > 0 ? sum : -1;
    }

    static final double MAX_BYTES_PER_SEC = 40.0 * 1024 * 1024; // 40 MiB/s
    /**
     * Example: over 10 s, plausible accepts up to 4 MiB plus 400 MiB.
     */
    static final long SLACK = 4 * 1024 * 1024;                   // constant allowance on top of the rate bound

    /* reboot detector; -1 if the setting can't be read */
    static int bootCount(Context c) {
        try { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT); }
        catch (Exception e) { return -1; }
    }

    /* advance the monotonic cumulative meter by the delta since the stored baseline */
    public static synchronized long cum(Context c) {
        SharedPreferences p = prefs(c);
        long cum = p.getLong("cum", 0);
        long r = raw();
        // With no usable counter, the stored total and baseline are left as they are, so the next
        // good reading is measured from the last good one.
        if (r < 0) return cum;
        long now = android.os.SystemClock.elapsedRealtime();
        int boot = bootCount(c);
        // The first reading only seeds the baseline; bytes already on the counter at that point
        // are never counted.
        if (!p.contains("cRaw")) { p.edit().putLong("cum", cum).putLong("cRaw", r).putLong("cUp", now).putInt("cBoot", boot).apply(); return cum; }
        // step returns {new total, hidden, hiddenAt}, and these are stored next to the new
        // baseline of counter, uptime and boot count.
        long[] st = step(cum, p.getLong("cRaw", r), p.getLong("cUp", now), p.getInt("cBoot", boot),
                p.getLong("cHidden", 0), p.getLong("cHiddenAt", 0), r, now, boot);
        cum = st[0];
        SharedPreferences.Editor e = p.edit().putLong("cum", cum).putLong("cRaw", r).putLong("cUp", now).putInt("cBoot", boot)
                .putLong("cHidden", st[1]).putLong("cHiddenAt", st[2]);
        // The snapshot goes into the same editor, so the history point and the total are applied
        // together.
        snapshot(p, e, cum);
        e.apply();
        return cum;
    }

    static final long KEEP = 72 * 3600 * 1000L;
    static final long SNAP = 5 * 60 * 1000L;

    /* append a [ms,cum,sub] point to the history at most once per SNAP, dropping points older than KEEP */
    static void snapshot(SharedPreferences p, SharedPreferences.Editor e, long cum) {
        long now = System.currentTimeMillis();
        // If the wall clock moves back before hLast, the difference stays below SNAP and no point
        // is written until time passes hLast plus SNAP again.
        if (now - p.getLong("hLast", 0) < SNAP) return;
        String prev = p.getString("hist", "");
        StringBuilder sb = new StringBuilder();
        for (String s : prev.split(";")) {
            int i = s.indexOf(',');
            // This drops the empty piece after the final ';' and malformed entries; entries whose
            // timestamp fails to parse are also dropped.
            if (i <= 0) continue;
            try { if (now - Long.parseLong(s.substring(0, i)) <= KEEP) sb.append(s).append(';'); } catch (Exception ignored) {}
        }
        sb.append(now).append(',').append(cum).append(',').append(Bundles.dataSub()).append(';');
        e.putString("hist", sb.toString()).putLong("hLast", now);
    }

    /* interpolate bytes across [t0,t1] from history snapshots [ms,cum,sub]; -1 when the log can't cover it */
    public static synchronized long usedBetween(Context c, long t0, long t1, int sub) {
        SharedPreferences p = prefs(c);
        long now = System.currentTimeMillis();
        long cum = cum(c);
        java.util.ArrayList<long[]> pts = new java.util.ArrayList<>();
        for (String s : p.getString("hist", "").split(";")) {
            String[] f = s.split(",");
            if (f.length < 3) continue;
            try { pts.add(new long[]{Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2])}); } catch (Exception ignored) {}
        }
        // This adds the live total as a final point so that windows reaching the present are
        // covered.
        pts.add(new long[]{now, cum, Bundles.dataSub()});
        return fromRows(pts, t0, t1, sub);
    }

    static long fromRows(java.util.List<long[]> pts, long t0, long t1, int sub) {
        // If the oldest point is later than t0, the log can't cover the start of the window.
        if (pts.size() < 2 || pts.get(0)[0] > t0) return -1;
        double sum = 0;
        for (int i = 1; i < pts.size(); i++) {
            long[] a = pts.get(i - 1), b = pts.get(i);
            // A sub of -1 on either side matches any segment.
            if (sub >= 0 && b[2] >= 0 && b[2] != sub) continue;
            long lo = Math.max(t0, a[0]), hi = Math.min(t1, b[0]);
            // Example: points (0 ms, 0) and (1000 ms, 500) with window [250, 1000] give
            // 750*500/1000 = 375. Drops in the total count as 0.
            if (hi > lo && b[0] > a[0]) sum += (double) (hi - lo) * Math.max(0, b[1] - a[1]) / (b[0] - a[0]);
        }
        return Math.round(sum);
    }

    /* advance the cumulative by the raw counter delta. a backward jump without a reboot is banked as
       hidden for up to 15 minutes; if the counter then recovers by at least 90% of it, the banked amount
       is subtracted from the delta instead of being counted again. */
    static long[] step(long cum, long cRaw, long cUp, int cBoot, long hidden, long hiddenAt, long r, long now, int boot) {
        // A bank older than 900000 ms (15 min) is discarded.
        if (hidden > 0 && now - hiddenAt > 900000L) hidden = 0;
        // A reboot is detected when both boot counts are known and differ, or when uptime went
        // backwards. The whole new counter then counts, because it restarted from zero.
        if ((boot >= 0 && cBoot >= 0 && boot != cBoot) || now < cUp) {
            // detected reboot: count the new counter, capped by what the uptime allows
            if (!plausible(r, now / 1000.0)) r = 0;
            hidden = 0;
        } else if (r >= cRaw) {
            long d = r - cRaw;
            // counter recovered most of a banked drop: don't count the recovered part
            if (hidden > 0 && d >= hidden * 9 / 10) { d -= hidden; hidden = 0; }
            // An implausible delta is discarded entirely rather than capped.
            if (!plausible(d, (now - cUp) / 1000.0)) d = 0;
            r = d;
        } else {
            // backward jump without a reboot: bank the drop and count nothing
            hidden += cRaw - r;
            hiddenAt = now;
            r = 0;
        }
        return new long[]{cum + Math.max(0, r), hidden, hiddenAt};
    }

    /* whether d bytes could have moved within dt seconds */
    static boolean plausible(long d, double dt) {
        return d <= SLACK + Math.max(0, dt) * MAX_BYTES_PER_SEC;
    }

    /* set baseline for "usage since meter reset" */
    public static synchronized void mark(Context c) {
        prefs(c).edit().putLong("markCum", cum(c)).apply();
    }

    /* bytes since last mark */
    public static synchronized long usedSince(Context c) {
        long cum = cum(c);
        SharedPreferences p = prefs(c);
        // The first call sets the mark to the current total and reports 0.
        if (!p.contains("markCum")) { p.edit().putLong("markCum", cum).apply(); return 0; }
        return Math.max(0, cum - p.getLong("markCum", cum));
    }

    /* bytes since the first reading of the current local day, day rolled on the persisted date */
    public static synchronized long today(Context c) {
        SharedPreferences p = prefs(c);
        long cum = cum(c);
        // The date comes from the default time zone; Locale.US keeps the digits ASCII.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // A new date, including the first call, restarts the day from the current total.
        if (!day.equals(p.getString("dDay2", ""))) {
            p.edit().putString("dDay2", day).putLong("dStart", cum).apply();
            return 0;
        }
        return Math.max(0, cum - p.getLong("dStart", cum));
    }
}
