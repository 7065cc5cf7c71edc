/*
 * Reads the network layer for display. status() builds one JSON snapshot from the active network's
 * capabilities, the per-SIM array from sims() and the event log that log() keeps in the "net"
 * preferences file. sims() depends on phonePerm(), gen() and level() to turn telephony values into
 * labels and bar counts. simSettings() separately picks an Intent for the SIM screen. Every method
 * swallows exceptions, so callers get partial or empty results instead of errors.
 */
package cm.laji.mydata;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 读取网络层信息 —— 不负责判断“断网”(那由 NoData 做)
public final class Net {
    private Net() {}

    static boolean phonePerm(Context c) {
        return c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps a TelephonyManager network type to a generation label. IWLAN counts as 4G. Any type not
     * listed, including NETWORK_TYPE_UNKNOWN, gives "", so callers can test length() == 0 and try
     * another source.
     */
    static String gen(int t) {
        switch (t) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: /*lte-ca*/ return "4G";
            case TelephonyManager.NETWORK_TYPE_NR: return "5G";
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "3G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "2G";
            default:             return "";
        }
    }

    // 信号格数 0~4(-1 未知). API28+
    static int level(TelephonyManager tm) {
        // Before API 28, and on any exception from getSignalStrength, the result is -1, so callers
        // only ever see the unknown level.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SignalStrength s = tm.getSignalStrength();
                return s != null ? s.getLevel() : -1;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /** sims():每张活动 SIM 的运营商/是否数据卡/信号/制式 */
    static JSONArray sims(Context c) {
        JSONArray arr = new JSONArray();
        // The subscription queries below need READ_PHONE_STATE, so without it an empty array is
        // returned up front.
        if (!phonePerm(c)) return arr;
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            int dataId = SubscriptionManager.getDefaultDataSubscriptionId();
            TelephonyManager base = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (subs != null) for (SubscriptionInfo si : subs) {
                // A per-subscription manager makes level() and the network type describe this SIM
                // rather than the default one.
                TelephonyManager tm = base.createForSubscriptionId(si.getSubscriptionId());
                JSONObject o = new JSONObject();
                CharSequence carrier = si.getCarrierName();
                // If the carrier name is null or empty the display name is used; if that is null
                // too, "carrier" becomes "".
                if (carrier == null || carrier.length() == 0) carrier = si.getDisplayName();
                o.put("subId", si.getSubscriptionId());
                o.put("carrier", carrier == null ? "" : carrier.toString());
                o.put("data", si.getSubscriptionId() == dataId);  // 是否默认数据卡
                o.put("level", level(tm));
                String g;
                try {
                    // The default data card reports its data type and other cards their voice
                    // type; if gen() gives "", the voice type is tried. Example: a data card whose
                    // data type is unlisted but whose voice type is LTE ends up as "4G".
                    int t = si.getSubscriptionId() == dataId ? tm.getDataNetworkType()
                            : tm.getVoiceNetworkType();
                    g = gen(t);
                    if (g.length() == 0) g = gen(tm.getVoiceNetworkType()); // 退而取语音制式
                } catch (Exception e) { g = ""; }                           // 异常->空
                o.put("gen", g);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        return arr;
    }

    // SIM 管理页: 逐个候选入口, 取首个可解析且可启动的
    static Intent simSettings(Context c) {
        // Candidates go from most specific to most generic: the API 33+ action, a vendor SIM
        // manager, two explicit Settings activities, then the SIM, roaming and wireless actions.
        List<Intent> cand = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            cand.add(new Intent("android.settings.MANAGE_ALL_SIM_PROFILES_SETTINGS"));
        cand.add(new Intent().setClassName("com.samsung.android.app.telephonyui",
                "com.samsung.android.app.telephonyui.netsettings.ui.simcardmanager."
                        + "SimCardMgrActivity"));     // 三星
        cand.add(new Intent().setClassName("com.android.settings",
                "com.android.settings.Settings$SimSettingsActivity"));
        cand.add(new Intent().setClassName("com.android.settings",
                "com.android.settings.sim.SimSettings"));
        cand.add(new Intent("android.settings.SIM_SETTINGS"));
        cand.add(new Intent("com.android.settings.sim.SIM_SUB_INFO_SETTINGS"));
        cand.add(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
        cand.add(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        PackageManager pm = c.getPackageManager();
        // An exception while resolving one candidate only skips it, and the loop moves on to the
        // next.
        for (Intent i : cand) try {
            ResolveInfo res = pm.resolveActivity(i, 0);
            // FLAG_ACTIVITY_NEW_TASK lets the Intent be started from a non-Activity Context as
            // well.
            if (res != null && res.activityInfo != null && res.activityInfo.exported
                    && (res.activityInfo.permission == null
                    || c.checkSelfPermission(res.activityInfo.permission)
                    == PackageManager.PERMISSION_GRANTED)) {
                // 须已导出且所需权限已具备才可启动
                return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } catch (Exception ignored) {}
        return new Intent(Settings.ACTION_SETTINGS) // 兜底: 系统设置首页
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** status():当前活动网络概况 + 每卡信息; 附本地事件日志(近48小时, 相邻同事件并) */
    static JSONObject status(Context c) {
        JSONObject o = new JSONObject();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm.getActiveNetwork();
            NetworkCapabilities nc = active != null ? cm.getNetworkCapabilities(active) : null;
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports shows as
            // "wifi".
            o.put("transport", nc == null ? "none"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other");
            // true only when the system has validated the active network.
            o.put("online", nc != null && nc.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            o.put("downKbps", nc == null ? 0 : nc.getLinkDownstreamBandwidthKbps());
            o.put("sims", sims(c));
            // Keys are put in order and an exception stops the rest, so a failure here still
            // leaves transport, online, downKbps and sims.
            // log() prunes only when it saves, so entries past the 48-hour window are left out here.
            JSONArray log = new JSONArray(prefs(c).getString("log", "[]")), recent = new JSONArray();
            long from = System.currentTimeMillis() - 48L * 3600 * 1000;
            for (int i = 0; i < log.length(); i++)
                if (log.getJSONObject(i).getLong("t") > from) recent.put(log.getJSONObject(i));
            o.put("log", recent);
        } catch (Exception ignored) {}
        return o;
    }

    static SharedPreferences prefs(Context c) {
        // status() and log() share this one private file, and its "log" key holds the event array
        // as a JSON string.
        return c.getSharedPreferences("net", Context.MODE_PRIVATE);
    }

    /** 记一条本地事件(相邻同事件并, 留48小时) */
    static synchronized void log(Context c, String ev) {
        try {
            // The method is synchronized on Net.class, so two concurrent calls cannot both read
            // the old array and lose one write.
            JSONArray old = new JSONArray(prefs(c).getString("log", "[]"));
            JSONArray keep = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < old.length(); i++) {
                JSONObject e = old.getJSONObject(i);
                // The window is 172,800,000 ms. Example: with now = 200,000,000, an entry at t =
                // 27,000,000 is dropped and one at 27,200,001 is kept.
                if (e.getLong("t") > now - 48L * 3600 * 1000) keep.put(e);
            }
            // Only the newest kept entry is compared, so "a","a" collapses to one entry while
            // "a","b","a" keeps all three.
            if (keep.length() > 0 && ev.equals(keep.getJSONObject(keep.length() - 1)
                    .optString("e"))) return;
            JSONObject n = new JSONObject();
            n.put("t", now); n.put("e", ev); keep.put(n);
            prefs(c).edit().putString("log", keep.toString()).apply();
        } catch (Exception ignored) {}
    }
}
