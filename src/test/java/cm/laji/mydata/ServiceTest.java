/*
 * Drives MeterService under Robolectric. start() creates it and drains the main looper, and tick()
 * runs one update. Each test then reads the posted notifications, the overlay bubble's views or
 * the saved prefs, or feeds network events through the registered connectivity callback. The
 * notification ids checked are 1 for the status line, 2 for expiry, 3 for low balance and 4 for a
 * lost connection.
 */
package cm.laji.mydata;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** MeterService as the bridge starts it, its loop run on the main looper. */
public class ServiceTest extends AppTest {
    /**
     * Set by start(); null until then.
     */
    MeterService svc;
    /**
     * Taken once per test, so deadlines built from it move closer while the test runs; the extra
     * 20 s on "5 min" deadlines leaves room for that.
     */
    final long now = System.currentTimeMillis();

    /**
     * idle() runs what creation posted to the main looper, so notification 1 exists before any
     * assertion.
     */
    void start() { svc = Robolectric.buildService(MeterService.class).create().get(); idle(); }

    /**
     * Resets the service's ticks counter, so each call here starts from the same count.
     */
    void tick() { svc.ticks = 0; svc.tick(); }

    /**
     * Gives null when nothing with that id is posted, which the assertNull checks rely on.
     */
    Notification note(int id) { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id); }

    static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    ConnectivityManager.NetworkCallback callback() {
        // Uses the first callback registered with ConnectivityManager as the service's.
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    }

    void online(Network n, boolean on) {
        // Coming back passes the network's current capabilities, as the platform would.
        if (on) callback().onCapabilitiesChanged(n, app.getSystemService(ConnectivityManager.class).getNetworkCapabilities(n));
        else callback().onLost(n);
        // Lets the service's reaction to the event run before the caller checks it.
        idle();
    }

    @Test public void notificationShowsTodayThenDataLeft() throws Exception {
        start();
        assertEquals("Used today: 0 MB", title(note(1)));
        assertEquals("Idle right now · Tap to add your bundle", text(note(1)));
        long exp = now + 2 * HOUR;
        book("{'bundles':[{'id':'a','label':'1 GB','net':'Camtel','total':1024,'left':512,'exp':" + exp + "}]}");
        // The bundle replaces the "used today" title with what is left.
        tick();
        assertEquals("512 MB left · Camtel", title(note(1)));
        assertEquals("Expires at " + MeterService.hhmm(exp) + " · 1 GB", text(note(1)));
        // 512 of 1024 MB left gives 50.
        assertEquals(50, note(1).extras.getInt(Notification.EXTRA_PROGRESS));
        book("{'bundles':[{'id':'a','label':'1 GB','net':'Camtel','total':1024,'left':512,'exp':" + (now + 5 * HOUR) + "}]}");
        // Moved to five hours away, the text drops the expiry time, which shows at two hours.
        tick();
        assertEquals("1 GB · idle", text(note(1)));
    }

    @Test public void renewalAndLowBalanceAlertOnceAndRenewDialsOnTheBundlesSim() throws Exception {
        sims(-80);
        grant(CALL_PHONE);
        PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName("tel", "Tel"), "2");
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        // The account maps to subscription 2, the bundle's sub, so the Renew intent must carry
        // this handle.
        telecom.registerPhoneAccount(PhoneAccount.builder(h, "Orange").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(telecom).enablePhoneAccount(h, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(h, 2);
        book("{'checkedAt':1,'bundles':[{'id':'a','label':'1 GB','net':'Orange','code':'*123#','sub':2,'total':1000,'left':100,'exp':"
                + (now + 5 * MIN + 20000) + "}]}");
        start();
        Notification soon = note(2);
        assertEquals("Orange data expires in 5 min", title(soon));
        assertEquals("Renew", soon.actions[0].title);
        Intent call = shadowOf(soon.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*123#", call.getData().getSchemeSpecificPart());
        assertEquals(h, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // 100 of 1000 left is 10%.
        assertEquals("Orange data is at 10%", title(note(3)));
        // Clearing everything shows that a tick for the same checkedAt posts neither alert again.
        app.getSystemService(NotificationManager.class).cancelAll();
        tick();
        assertNull(note(2));                                          // once for this checkedAt
        assertNull(note(3));
        // With checkedAt 2 the alerts could fire again, but 10% is above the alert of 5 and five
        // minutes is beyond the lead of 1, so neither does.
        book("{'checkedAt':2,'alert':5,'lead':1,'bundles':[{'id':'a','label':'1 GB','net':'Orange','total':1000,'left':100,'exp':"
                + (now + 5 * MIN + 20000) + "}]}");
        tick();
        assertNull(note(2));
        assertNull(note(3));
    }

    /**
     * Event time 0 and x 0; only y varies.
     */
    void touch(int action, float y) { svc.bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0)); }

    @Test public void bubbleShowsTodayMinimisesDragsAndOpensTheApp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Turning mini on is stored in Bundles.info.
        dm.setMini(true);
        assertTrue(Bundles.info(app).getBoolean("mini"));
        start();
        assertEquals("Today  0 MB  ·  Idle", svc.tLine.getText().toString());
        assertEquals(0xFF9DBBFF, svc.dotBg.getColor().getDefaultColor());
        // A down and up at the same y is a tap, which minimises the bubble.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(View.GONE, svc.tLine.getVisibility());
        assertTrue(Meter.prefs(app).getBoolean("minimized", false));
        int y = svc.lp.y;
        // A 200 px drag saves y + 200 and does not count as a tap.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 300);
        touch(MotionEvent.ACTION_UP, 300);
        assertEquals(y + 200, Meter.prefs(app).getInt("y", 0));
        assertEquals(View.GONE, svc.tLine.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 100);
        // Holding 600 ms before release opens MainActivity instead of toggling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, svc.tLine.getVisibility());           // the long press is no tap
        dm.setMini(false);
        // Turning mini off removes the bubble on the next tick.
        svc.tick();
        assertNull(svc.bubble);
    }

    @Test public void bubbleColourFollowsWhatIsLeftAndTheCountdown() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        // 10, 30 and 50 MB of 100 left each give a different dot colour.
        int[][] cases = { { 10, 0xFFFF6467 }, { 30, 0xFFFFC72C }, { 50, 0xFF7CE0A0 } };
        for (int[] c : cases) {
            book("{'bundles':[{'id':'a','net':'Camtel Data','total':100,'left':" + c[0] + "}]}");
            svc.tick();
            assertEquals(c[1], svc.dotBg.getColor().getDefaultColor());
        }
        // 90 of 100 left is plenty, but five minutes to expiry takes the same colour as 10 left.
        book("{'bundles':[{'id':'a','net':'Camtel Data','total':100,'left':90,'exp':" + (now + 5 * MIN + 20000) + "}]}");
        svc.tick();
        assertEquals(0xFFFF6467, svc.dotBg.getColor().getDefaultColor());
        assertEquals("Data  90 MB  ·  ⏱ 5 min", svc.tLine.getText().toString());
    }

    @Test public void netReportsTransportSimsAndTheServicesLog() throws Exception {
        sims(-80);
        Network n = cellular(true);
        start();
        // Two losses in a row log a single "lost".
        online(n, false);
        online(n, false);
        online(n, true);
        JSONObject s = new JSONObject(dm.net());
        assertEquals("cellular", s.getString("transport"));
        assertTrue(s.getBoolean("online"));
        // Read from the network that cellular(true) set up.
        assertEquals(5000, s.getInt("downKbps"));
        JSONArray sims = s.getJSONArray("sims");
        assertTrue(sims.getJSONObject(0).getBoolean("data"));
        assertEquals("Orange", sims.getJSONObject(1).getString("carrier"));
        assertEquals(4, sims.getJSONObject(1).getInt("level"));
        JSONArray log = s.getJSONArray("log");
        assertEquals(2, log.length());
        assertEquals("lost", log.getJSONObject(0).getString("e"));
        assertEquals("back", log.getJSONObject(1).getString("e"));
    }

    @Test public void lostConnectionSuggestsAStrongSimUntilBack() {
        sims(-80);
        Network n = cellular(true);
        start();
        online(n, false);
        tick();
        // The suggestion waits until the connection has been lost for 45 s.
        assertNull(note(4));                                          // not yet 45 s
        // Backdating the loss by 46 s passes that limit without waiting.
        svc.lostSince -= 46000;
        tick();
        assertEquals("Camtel connection lost", title(note(4)));
        assertEquals("Orange has a strong signal here. Switch your data SIM?", text(note(4)));
        online(n, true);
        // Coming back cancels the suggestion.
        assertNull(note(4));
    }

    @Test public void netLogMergesRepeatsAndKeeps48Hours() throws Exception {
        // Seeds a "back" 49 hours old, which is past the 48-hour limit, and a "lost" one hour old.
        Net.prefs(app).edit().putString("log", "[{\"t\":" + (now - 49 * HOUR) + ",\"e\":\"back\"},{\"t\":" + (now - HOUR) + ",\"e\":\"lost\"}]").apply();
        Net.log(app, "lost");
        Net.log(app, "back");
        Net.log(app, "lost");
        JSONArray log = new JSONArray(Net.prefs(app).getString("log", ""));
        // The old "back" is dropped and the first new "lost" merges into the seeded one, leaving
        // lost, back, lost.
        assertEquals(3, log.length());
        // The merged entry keeps the earlier time.
        assertEquals(now - HOUR, log.getJSONObject(0).getLong("t"));
        assertEquals("lost", log.getJSONObject(2).getString("e"));
    }
}
