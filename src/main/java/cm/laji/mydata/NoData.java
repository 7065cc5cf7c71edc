/*
 * Detects a cellular connection that stays up but carries no data, and then zeroes the remaining
 * bundles of the data SIM. check() is meant to be called repeatedly, and its only state is the
 * static badSince and lastCheck. It starts a background probe through reachable() only after HOLD
 * of continuous non-validated status, and a failed probe calls out().
 */
package cm.laji.mydata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// 断网发现: 蜂窝网持续未验证满 HOLD 后, 绑定该网真探测; 不通则把额度标为用尽
public final class NoData {
    private NoData() {}

    static final long HOLD = 30_000L; // 这么久一直“无数据”才真探测
    static long badSince = 0;         // 0=刚见/已好
    static long lastCheck = 0;

    static void check(final Context c) {
        long now = System.currentTimeMillis();
        // lastCheck is set before every later early return, so calls under 5000 ms apart are
        // dropped whatever the outcome.
        if (now - lastCheck < 5000) return;       // 限频 5 秒
        lastCheck = now;
        final Network cell = cellular(c);
        if (cell == null) { badSince = 0; return; }  // 无蜂窝网络 -> 清计时
        ConnectivityManager cm = cm(c);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cell);
        // A null capabilities object counts as dead.
        boolean dead = !(nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
        if (!dead) { badSince = 0; return; }      // 底层说好 -> 不做真探测
        // Example: dead is first seen at 0 s; the calls at 5–25 s return here; the first call at
        // 30 s or later starts the probe.
        if (badSince == 0) { badSince = now; return; }   // 首见死讯, 只记, 不探测
        if (now - badSince < HOLD) return;        // 持续未满 HOLD 不探测
        // The probe blocks for seconds, so it runs off the caller's thread.
        new Thread(new Runnable() { public void run() {
            if (!reachable(cell)) out(c);         // 真探测不通才落盘
            else badSince = 0;                    // 真探测活着->判定误判,清计时
        }}).start();
    }

    static ConnectivityManager cm(Context c) {
        return (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // 找第一个具备 INTERNET 能力的蜂窝网络
    static Network cellular(Context c) {
        try {
            // Returns the first match in getAllNetworks() order, whether or not it is validated.
            for (Network n : cm(c).getAllNetworks()) {
                NetworkCapabilities nc = cm(c).getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    return n;
            }
        } catch (Exception ignored) {}
        return null;
    }

    // 绑定该蜂窝网络发真实 generate_204(独立于默认网; 真通=204)
    static boolean reachable(Network n) {
        for (int attempt = 0; attempt < 2; attempt++) {     // 最多试两次
            HttpURLConnection conn = null;
            try {
                // Network.openConnection binds the socket to this cellular network, so the probe
                // avoids Wi-Fi even when Wi-Fi is the default.
                conn = (HttpURLConnection) n.openConnection(
                        new URL("https://connectivitycheck.gstatic.com/generate_204"));
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setUseCaches(false);
                // A redirect is not followed, so anything but a direct 204 counts as failure. The
                // worst case is two attempts of 4 s connect plus 4 s read each.
                conn.setInstanceFollowRedirects(false);
                if (conn.getResponseCode() == 204) return true;
            } catch (Exception ignored) {
            } finally { if (conn != null) conn.disconnect(); }
        }
        return false;
    }

    // 落盘: 把未过期、属数据卡的剩余包标为已耗尽
    // 过期包 / 别卡包 不动
    static synchronized void out(Context c) {
        try {
            Bundles.freeze(c);
            JSONObject st = Bundles.info(c);
            long now = System.currentTimeMillis();
            int dataSub = Bundles.dataSub();
            JSONArray arr = st.optJSONArray("bundles");
            if (arr == null) return;
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject b = arr.getJSONObject(i);
                // An exp of 0, or a missing exp, means the bundle never expires.
                long exp = b.optLong("exp", 0);
                if (exp > 0 && exp <= now) continue;  // 已过期, 不算
                // A bundle with no sub, or an unknown data card (-1), is treated as the data
                // card's.
                int sub = b.optInt("sub", -1);
                if (sub >= 0 && dataSub >= 0 && sub != dataSub) continue; // 别卡包, 耗的是别的卡
                // Zeroed bundles fail this test, so repeated calls leave changed false and save
                // nothing.
                if (b.optDouble("left", 0) > 0.5) {
                    b.put("left", 0);
                    b.put("out", now);
                    changed = true;
                }
            }
            if (changed) {
                st.put("cum", Meter.cum(c));          // 用尽时刻的累计快照
                st.put("outAt", now);
                Bundles.save(c, st); MainActivity.refresh();
            }
        } catch (Exception ignored) {}
    }
}
