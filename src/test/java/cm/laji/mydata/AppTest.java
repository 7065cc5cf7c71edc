/*
 * Sets up each test on a launched MainActivity under Robolectric and gives the subclasses shared
 * helpers. open runs before every test: it clears NoData's static bad-spell time, installs the
 * network-stats shadow and the SMS store, drives the activity through setup and takes the Bridge
 * that the activity registered as DM. Tests then call that Bridge as the page would. The other
 * helpers write the bundle book, grant permissions, drain the main looper, and shape the SIMs and
 * the cellular network that the code under test reads.
 */
package cm.laji.mydata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cm.laji.mydata.stubs.ShadowNetworkStatsManager;
import cm.laji.mydata.stubs.SmsStore;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app as the launcher opens it, with the phone's parts that the stubs stand in for. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final long MIN = 60000, HOUR = 60 * MIN;
    Application app;
    MainActivity act;
    ShadowWebView web;
    Bridge dm;

    @Before public void open() {
        // badSince is static, so without this a bad spell noted in one test would carry into the
        // next.
        NoData.badSince = 0;
        ShadowNetworkStatsManager.install();
        SmsStore.install();
        app = RuntimeEnvironment.getApplication();
        // setup runs onCreate through onResume. By the time a test starts, the Bridge is
        // registered, MainActivity.open is set and ensureService has been called.
        act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        web = shadowOf(act.web);
        // This is the very Bridge object the page reaches as DM, so the tests call its methods
        // directly.
        dm = (Bridge) web.getJavascriptInterface("DM");
    }

    /**
     * Runs the work queued on the main looper, such as runOnUiThread tasks, so that its effects
     * can be checked afterwards.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void grant(String... perms) { shadowOf(app).grantPermissions(perms); }

    /* the book as the page or an SMS would leave it */
    void book(String json) throws Exception { Bundles.save(app, new JSONObject(json.replace('\'', '"'))); }

    /**
     * Null when the book has no bundles key, because optJSONArray returns null then.
     */
    JSONArray bundles() { return Bundles.info(app).optJSONArray("bundles"); }

    /* SIM 1 (Camtel) carries data; SIM 2 (Orange) has the given signal */
    void sims(int rsrp) {
        // Granted here, which is why BridgeTest sees state() report phone as true only after
        // calling sims.
        grant(android.Manifest.permission.READ_PHONE_STATE);
        // Bundles.dataSub then returns 1, so allocate draws from SIM 1's bundles and from those
        // with no SIM.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Camtel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Orange").buildSubscriptionInfo());
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        for (int sub = 1; sub <= 2; sub++) {
            // A TelephonyManager tied to one subscription, built through the constructor that
            // takes its id. It is then registered as what the default manager hands out for that
            // sub.
            TelephonyManager one = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, sub));
            // SIM 1 always gets an RSRP of -140; only SIM 2's value follows the argument.
            shadowOf(one).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(
                    CellSignalStrengthLteBuilder.newBuilder().setRsrp(sub == 2 ? rsrp : -140).build())).build());
            shadowOf(tm).setTelephonyManagerForSubscriptionId(sub, one);
        }
    }

    /* the only network: cellular with internet, validated or not */
    Network cellular(boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network n = cm.getActiveNetwork();
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Left off when validated is false: the network still has internet capability but is not
        // validated, which is the state the no-data test sets up.
        if (validated) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).setLinkDownstreamBandwidthKbps(5000);
        shadowOf(cm).setNetworkCapabilities(n, nc);
        return n;
    }
}
