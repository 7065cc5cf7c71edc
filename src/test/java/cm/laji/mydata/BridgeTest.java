/*
 * Drives the Bridge methods that the page calls and checks what each one leaves behind. That means
 * the intents started from the activity, the JavaScript evaluated in the shadowed WebView, the
 * JSON strings returned and the book in the preferences. Traffic comes from records written into
 * ShadowNetworkStatsManager, apps and permissions from Robolectric's package manager and
 * application shadows, and USSD replies from ShadowUssdTelephonyManager. Results are read after
 * idling the main looper, and the probe's answer is polled for.
 */
package cm.laji.mydata;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.NetworkStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;

import cm.laji.mydata.stubs.ShadowNetworkStatsManager;
import cm.laji.mydata.stubs.ShadowUssdTelephonyManager;

import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The page's calls on the bridge that MainActivity registered as DM. */
public class BridgeTest extends AppTest {
    /**
     * Returns null when nothing was started. Each call takes one intent off the activity's queue,
     * so later calls see later starts.
     */
    Intent started() { idle(); return shadowOf(act).getNextStartedActivity(); }

    @Test public void permissionsAreReportedAskedAndSentToSettings() throws Exception {
        // Usage access has no runtime dialog, so asking for it opens the usage access settings
        // page.
        dm.requestPerm("usage");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
        // The first two asks for phone go to the runtime permission dialog with request code 1.
        for (int i = 0; i < 2; i++) { dm.requestPerm("phone"); idle(); }
        assertEquals(1, shadowOf(act).getLastRequestedPermission().requestCode);
        while (shadowOf(act).getNextStartedActivity() != null) { }   // the permission dialogs
        dm.requestPerm("phone");                                   // the third ask: the app's details page
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        dm.openAppSettings("cm.laji.mydata");
        // openAppSettings builds a package: URI from the name it is given.
        assertEquals(Uri.parse("package:cm.laji.mydata"), started().getData());
        JSONObject s = new JSONObject(dm.state());
        // Before sims no phone permission is granted, and state leaves dataSub out entirely.
        assertFalse(s.getBoolean("phone"));
        assertFalse(s.has("dataSub"));
        sims(-80);
        grant(CALL_PHONE, RECEIVE_SMS, READ_SMS);
        s = new JSONObject(dm.state());
        // usage is true here with no AppOps mode set. The appUsage test sets the mode to ignored
        // to get the opposite answer.
        assertTrue(s.getBoolean("phone") && s.getBoolean("sms") && s.getBoolean("smsFeature") && s.getBoolean("usage"));
        assertEquals("1.0", s.getString("version"));
        // The data subscription id set by sims. The second listed SIM reports Orange.
        assertEquals(1, s.getInt("dataSub"));
        assertEquals("Orange", s.getJSONArray("sims").getJSONObject(1).getString("carrier"));
    }

    @Test public void appUsageLabelsMergesAndCapsRows() throws Exception {
        long now = System.currentTimeMillis();
        // The last two figures of each record add up: uid 1000 comes to 4000 + 1000 = 5000 bytes
        // and is labelled Android system.
        ShadowNetworkStatsManager.record(now - HOUR, now - MIN, 1000, 4000, 1000);
        // Two uids whose packages share the label Chat merge into one row of 3000 + 2500 = 5500
        // bytes.
        ShadowNetworkStatsManager.record(now - HOUR, now - MIN, 10001, 3000, 0);
        ShadowNetworkStatsManager.record(now - HOUR, now - MIN, 10002, 2500, 0);
        ShadowNetworkStatsManager.record(now - HOUR, now - MIN, 10003, 500, 0);   // under 1 KiB
        // This record ends two hours ago, before the window that opens 90 minutes back, so it is
        // left out.
        ShadowNetworkStatsManager.record(now - 3 * HOUR, now - 2 * HOUR, 10004, 9000, 0);
        app(10001, "chat.one", "Chat");
        app(10002, "chat.two", "Chat");
        shadowOf(app.getPackageManager()).setApplicationIcon("chat.one", new ColorDrawable(0xFF00FF00));
        JSONArray rows = new JSONArray(dm.appUsage(String.valueOf(now - 90 * MIN), String.valueOf(now)));
        // Two rows remain, largest first: Chat at 5500, then Android system at 5000.
        assertEquals(2, rows.length());
        JSONObject chat = rows.getJSONObject(0);
        assertEquals("Chat", chat.getString("label"));
        assertEquals(5500, chat.getLong("bytes"));
        assertEquals("Android system", rows.getJSONObject(1).getString("label"));
        assertEquals(5000, rows.getJSONObject(1).getLong("bytes"));
        // The icon comes from chat.one's drawable, sent as a PNG data URL.
        assertTrue(chat.getString("icon").startsWith("data:image/png;base64,"));
        for (int i = 0; i < 45; i++) {
            app(20000 + i, "app" + i, "App " + i);
            ShadowNetworkStatsManager.record(now - HOUR, now - MIN, 20000 + i, 2048 + i, 0);
        }
        // The 45 new apps, each at 2048 bytes or more, give 47 rows above 1 KiB, and the answer is
        // cut to 40.
        assertEquals(40, new JSONArray(dm.appUsage(String.valueOf(now - 90 * MIN), String.valueOf(now))).length());
        // Arguments that do not parse as numbers give the fail error instead of rows.
        assertEquals("{\"error\":\"fail\"}", dm.appUsage("x", "y"));
        // With usage stats ignored for this app, both appUsage and daily answer with the usage
        // error.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals("{\"error\":\"usage\"}", dm.appUsage("0", "1"));
        assertEquals("{\"error\":\"usage\"}", dm.daily("3"));
    }

    /**
     * Installs a package for the uid with a fixed label, so that appUsage can name that uid and
     * group it with others of the same label.
     */
    void app(int uid, String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Test public void dailyAndHourlyHistory() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long hour = c.getTimeInMillis();                            // this hour's start
        // c now holds the same hour yesterday, where 700 + 300 = 1000 bytes are recorded.
        c.add(Calendar.DAY_OF_YEAR, -1);
        ShadowNetworkStatsManager.record(c.getTimeInMillis(), c.getTimeInMillis() + MIN, 1, 700, 300);
        // Records 600 bytes over a half hour that starts 15 minutes into the hour two hours back.
        ShadowNetworkStatsManager.record(hour - 2 * HOUR + 15 * MIN, hour - 2 * HOUR + 45 * MIN, 1, 500, 100);
        JSONArray d = new JSONArray(dm.daily("3"));
        assertEquals(3, d.length());
        // True when that record falls on or after today's midnight, found as yesterday's hour
        // start less its hour of day, plus one day. Before 2 a.m. the record is still yesterday's,
        // so yesterday totals 1600 and today 0.
        boolean today = hour - 2 * HOUR + 15 * MIN >= c.getTimeInMillis() - c.get(Calendar.HOUR_OF_DAY) * HOUR + 24 * HOUR;
        // daily with 3 gives three days ending today, so index 1 is yesterday and index 2 is
        // today.
        assertEquals(today ? 1000 : 1600, d.getLong(1));
        assertEquals(today ? 600 : 0, d.getLong(2));
        JSONArray h = new JSONArray(dm.hourly("1"));
        // The 24 hourly slots end with the current hour, so the slot two hours back sits at index
        // 23 - 2 = 21.
        assertEquals(24, h.length());
        assertEquals(600, h.getLong(21));
        // The window opens 23 hours before this hour's start, so its 24 slots end with the current
        // hour.
        long f = hour + HOUR - 24 * HOUR;
        JSONArray blocks = new JSONArray(dm.hourlyFromBlocks(app.getSystemService(NetworkStatsManager.class), f, f + 24 * HOUR, 1));
        // Blocks start at multiples of two hours from the epoch. The record's 600 bytes fall in
        // one block, and that block's second hour reads 300, half of them.
        long b = (hour - 2 * HOUR) / (2 * HOUR) * (2 * HOUR);       // the 2-hour block of the second entry
        assertEquals(300, blocks.getLong((int) ((b + HOUR - f) / HOUR)));
    }

    @Test public void probeReportsMedianAndFailures() throws Exception {
        dm.probe("p1");
        String js = "";
        // The probe answers the page later, so the loop polls the last evaluated script up to 200
        // times, 50 ms apart, idling the looper each time.
        for (int i = 0; i < 200 && !js.contains("DM_onProbe"); i++) { Thread.sleep(50); idle(); js = String.valueOf(web.getLastEvaluatedJavascript()); }
        // The id given to probe comes back first, quoted, followed by -1 and 5.
        assertEquals("window.DM_onProbe&&DM_onProbe(\"p1\",-1,5)", js);
    }

    @Test public void ussdRepliesToThePageAndDialPicksCallOrDialer() {
        dm.ussd("u0", "-1", "*123#");
        idle();
        // Before sims and the call permission, the page is told false with an empty single-quoted
        // string.
        assertEquals("DM_onUssd(\"u0\",false,'')", web.getLastEvaluatedJavascript());
        sims(-80);
        grant(CALL_PHONE);
        ShadowUssdTelephonyManager.REPLIES.put("*123#", "Balance: 1.2GB");
        dm.ussd("u1", "2", "*123#");
        idle();
        // The stub's reply comes back with true, as a JSON-quoted string.
        assertEquals("DM_onUssd(\"u1\",true,\"Balance: 1.2GB\")", web.getLastEvaluatedJavascript());
        dm.ussd("u2", "-1", "*999#");
        idle();
        // A code with no stub reply fails the same way as the first call did.
        assertEquals("DM_onUssd(\"u2\",false,'')", web.getLastEvaluatedJavascript());
        dm.dial("*123#", "-1");
        Intent call = started();
        // With CALL_PHONE granted, dial places the call directly. Once that permission is denied
        // it falls back to ACTION_DIAL, which needs none.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*123#", call.getData().getSchemeSpecificPart());
        shadowOf(app).denyPermissions(CALL_PHONE);
        dm.dial("*123#", "-1");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
    }

    @Test public void simSettingsOpenTheFirstExportedCandidate() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.exported = true;
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Sim";
        // The one exported activity registered for the SIM settings action is what openSimSettings
        // starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.SIM_SETTINGS"), ri);
        dm.openSimSettings();
        assertEquals("android.settings.SIM_SETTINGS", started().getAction());
    }

    @Test public void sharesGoThroughTheProvider() throws Exception {
        dm.shareImage("data:image/png;base64,AAEC", "my month");
        // Every share is wrapped in a chooser, and the send intent travels in the chooser's
        // EXTRA_INTENT.
        Intent chooser = started(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("my month", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image is read back through ShareProvider's stream: three bytes, then end of stream.
        InputStream in = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new byte[] { 0, 1, 2 }, new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read() });
        assertEquals(-1, in.read());
        dm.shareApp("try it");
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // shareApp shares mydata.apk under the provider's authority and grants the receiving app
        // read access.
        assertEquals(Uri.parse("content://" + ShareProvider.AUTH + "/mydata.apk"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        dm.shareText("hello");
        assertEquals("hello", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Names that the provider does not serve throw FileNotFoundException, and a query on the
        // provider returns an empty cursor.
        try { app.getContentResolver().openInputStream(Uri.parse("content://" + ShareProvider.AUTH + "/other.png")); fail(); }
        catch (java.io.FileNotFoundException expected) {}
        assertEquals(0, app.getContentResolver().query(Uri.parse("content://" + ShareProvider.AUTH + "/x"), null, null, null, null).getCount());
    }

    @Test public void pushMeterKeepsTheNewerCounterAndStartsTheService() throws Exception {
        book("{'cum':5000,'day':'20260101','bundles':[{'id':'a','left':100}]}");
        // Drains the service start caused by opening the activity, so the later check sees only
        // the start that pushMeter causes.
        shadowOf(act).getNextStartedService();
        String stale = "{'cum':4000,'bundles':[{'id':'a','left':300},{'id':'b','left':50}]}".replace('\'', '"');
        // The pushed book carries an older cum, 4000, than the stored 5000. The stored cum and a's
        // left of 100 win; b, unknown to the stored book, is added with its 50; the stored day
        // stays.
        dm.pushMeter(stale);
        JSONObject info = new JSONObject(dm.meterInfo());
        assertEquals(5000, info.getLong("cum"));
        assertEquals(100, info.getJSONArray("bundles").getJSONObject(0).getDouble("left"), 0);
        assertEquals(50, info.getJSONArray("bundles").getJSONObject(1).getDouble("left"), 0);
        assertEquals("20260101", info.getString("day"));
        assertNotNull(shadowOf(act).getNextStartedService());
        book("{}");
        dm.pushMeter(stale);                                          // a repeat is ignored
        assertEquals("{}", dm.meterInfo());
        // Into an empty book, a push with no cum gets cum 0 and today's day.
        dm.pushMeter("{\"bundles\":[]}");
        info = new JSONObject(dm.meterInfo());
        assertEquals(0, info.getLong("cum"));
        assertEquals(Bundles.today(), info.getString("day"));
    }

    @Test public void vibrates() {
        dm.vibrate(30);
        // The duration the page asks for reaches the Vibrator as milliseconds.
        assertEquals(30, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
