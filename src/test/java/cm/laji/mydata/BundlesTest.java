/*
 * Exercises every way the bundle book changes. These are SMS broadcasts built as raw PDUs, rows in
 * the SMS inbox provider, NoData's check on an unvalidated cellular network, the daily rollover
 * run when MeterService is created, and direct calls to allocate and addFromSms. Results are read
 * back through the Bridge's meterInfo, smsEvents and smsScan, or straight from Bundles.info.
 * Expiry figures are compared exactly against the now captured when the test object is built.
 */
package cm.laji.mydata;

import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** The bundle book: carrier SMS, the inbox scan, the no-data check and the daily rollover. */
public class BundlesTest extends AppTest {
    /**
     * JUnit builds a fresh test object for each test, so now is taken just before that test's
     * messages.
     */
    final long now = System.currentTimeMillis();

    /* an SMS-DELIVER PDU from an international number, in UCS-2 */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The leading 0 means no service centre address follows. The sender's length is given in
        // digits, followed by the international type byte.
        o.write(0); o.write(4); o.write(from.length()); o.write(0x91);
        String d = from.length() % 2 == 1 ? from + "F" : from;
        // Digits are packed two per byte with the first digit in the low nibble, and an odd count
        // is padded with F. For example, 237650000000 packs as 0x32 0x67 0x05 0x00 0x00 0x00.
        for (int i = 0; i < d.length(); i += 2) o.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        // Protocol id 0, then data coding 8, which is UCS-2 and matches the UTF-16BE body.
        o.write(0); o.write(8);
        o.write(new byte[] { 0x62, 0x21, 0x51, 0x21, 0x43, 0, 0 }, 0, 7);
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user data length counts bytes, two per character.
        o.write(ud.length); o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    void sms(String body) {
        // The message arrives as from subscription 1 and is handled once the looper is idled.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[] { pdu("237650000000", body) }).putExtra("subscription", 1));
        idle();
    }

    @Test public void purchaseThenBalanceSmsKeepTheBook() throws Exception {
        sims(-80);
        // 1GB with subscribed and no balance word makes a 1024 MB bundle on SIM 1. Its expiry date
        // 31/12/30 reads as 2030, at the 23h59 after the date, with seconds zero.
        sms("Subscribed: 1GB valid till 31/12/30 23h59. Renew *123#");
        JSONObject b = new JSONObject(dm.meterInfo()).getJSONArray("bundles").getJSONObject(0);
        assertEquals("1.00 GB", b.getString("label"));
        assertEquals("Camtel", b.getString("net"));
        assertEquals("*123#", b.getString("code"));
        assertEquals(1, b.getInt("sub"));
        assertEquals(1024, b.getDouble("left"), 0);
        Calendar exp = Calendar.getInstance();
        exp.clear();
        exp.set(2030, Calendar.DECEMBER, 31, 23, 59);
        assertEquals(exp.getTimeInMillis(), b.getLong("exp"));
        // A balance word with SIM 1 holding one live bundle: that bundle's share is the whole 512
        // MB, and no bundle is added.
        sms("Your balance: 512MB remaining");
        JSONObject info = new JSONObject(dm.meterInfo());
        assertEquals(1, info.getJSONArray("bundles").length());
        assertEquals(512, info.getJSONArray("bundles").getJSONObject(0).getDouble("left"), 0);
        Bundles.applyStatus(app, "Balance: 5MB", 2);                 // no bundle on that SIM
        assertEquals(512, bundles().getJSONObject(0).getDouble("left"), 0);
        JSONArray ev = new JSONArray(dm.smsEvents("0"));
        assertEquals(2, ev.length());
        // The sender gets a + because the PDU marks it international, and the carrier is SIM 1's.
        assertEquals("+237650000000", ev.getJSONObject(1).getString("from"));
        assertEquals("Camtel", ev.getJSONObject(1).getString("carrier"));
        // smsEvents returns only events after the given time, and both of these came before now
        // plus a minute.
        assertEquals(0, new JSONArray(dm.smsEvents(String.valueOf(now + 60000))).length());
        sms("Hello, see you at 5");                                  // names no amount
        // Still two events, because a message without an amount is not added to the ring.
        assertEquals(2, new JSONArray(dm.smsEvents("0")).length());
    }

    @Test public void inboxScanKeepsDataMessagesOldestFirst() throws Exception {
        sims(-80);
        grant(READ_SMS);
        // This purchase arrived on sub 2, so the scan reports Orange as its carrier.
        inbox("Votre forfait 2Go est activé", now - HOUR, 2);
        inbox("Meeting at noon", now - 2 * HOUR, 1);
        inbox("Solde: 1,5 Go restant", now - 3 * HOUR, 1);
        inbox("You received 500MB", now - 10 * 24 * HOUR, 1);
        JSONArray r = new JSONArray(dm.smsScan("7"));
        // Two of the four are kept. The meeting note has no amount, and the 500MB message is ten
        // days old, outside the seven-day scan.
        assertEquals(2, r.length());
        // Oldest first, so the 1,5 Go balance from three hours ago leads; its comma decimal still
        // reads as an amount.
        assertEquals("Solde: 1,5 Go restant", r.getJSONObject(0).getString("body"));
        assertEquals("Orange", r.getJSONObject(1).getString("carrier"));
        assertEquals(now - HOUR, r.getJSONObject(1).getLong("t"));
    }

    void inbox(String body, long date, int sub) {
        ContentValues v = new ContentValues();
        // sub_id picks which SIM's carrier the scan reports for the row.
        v.put("address", "Camtel"); v.put("body", body); v.put("date", date); v.put("sub_id", sub);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    @Test public void deadCellularNetworkZeroesTheDataSimsBundles() throws Exception {
        sims(-80);
        cellular(false);
        // a is on the data SIM and b on SIM 2. c has no SIM, so it counts for any SIM, but its exp
        // of 1 is long past.
        book("{'bundles':[{'id':'a','sub':1,'left':500},{'id':'b','sub':2,'left':300},{'id':'c','left':200,'exp':1}]}");
        NoData.lastCheck = 0;
        NoData.check(app);                                           // first seen: only noted
        // Moving badSince back by HOLD makes the bad spell look as if it has already lasted that
        // long when check runs again.
        NoData.badSince -= NoData.HOLD;
        NoData.lastCheck = 0;
        NoData.check(app);
        // The zeroing is awaited by polling, up to 200 × 50 ms.
        for (int i = 0; i < 200 && bundles().getJSONObject(0).getDouble("left") > 0; i++) Thread.sleep(50);
        JSONObject info = Bundles.info(app);
        assertEquals(0, bundles().getJSONObject(0).getDouble("left"), 0);
        assertTrue(info.has("outAt"));
        // b on SIM 2 and the expired c keep what they held; only the data SIM's live bundle and
        // outAt change.
        assertEquals(300, bundles().getJSONObject(1).getDouble("left"), 0);
        assertEquals(200, bundles().getJSONObject(2).getDouble("left"), 0);
    }

    @Test public void aNewDayDropsExpiredBundles() throws Exception {
        book("{'day':'20200101','bundles':[{'id':'old','left':5,'exp':" + (now - 1000) + "},{'id':'a','left':5,'exp':0}]}");
        // The stored day 20200101 differs from today, so creating the service drops the bundle
        // past its exp and keeps the one with exp 0.
        Robolectric.buildService(MeterService.class).create();
        idle();
        assertEquals(Bundles.today(), Bundles.info(app).getString("day"));
        assertEquals(1, bundles().length());
        assertEquals("a", bundles().getJSONObject(0).getString("id"));
        book("{'day':'" + Bundles.today() + "','bundles':[{'id':'old','left':5,'exp':" + (now - 1000) + "}]}");
        // dailyRollover returns before touching any bundle when the stored day already equals
        // today.
        Bundles.dailyRollover(app);
        assertEquals(1, bundles().length());                          // the same day: nothing dropped
    }

    @Test public void allocateDrawsTheDataSimsBundlesSoonestExpiryFirst() throws Exception {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        List<JSONObject> liv = new ArrayList<>();
        String[] rows = { "{'left':100,'sub':1}", "{'left':100,'exp':" + (now + 2 * HOUR) + "}",
                "{'left':100,'sub':1,'exp':" + (now + HOUR) + "}", "{'left':100,'sub':2,'exp':" + (now + HOUR) + "}" };
        for (String r : rows) liv.add(new JSONObject(r.replace('\'', '"')));
        // With data SIM 1, rows 0, 1 and 2 count (row 1 has no SIM) and row 3 on SIM 2 does not.
        // By exp the order is row 2, row 1, then the never-expiring row 0, so 250 MB empties rows
        // 2 and 1 and takes 50 from row 0.
        assertArrayEquals(new double[] { 50, 0, 0, 100 }, Bundles.allocate(liv, 250), 0);
        // Asking for more than they hold empties the three rows; the excess is simply not drawn.
        assertArrayEquals(new double[] { 0, 0, 0, 100 }, Bundles.allocate(liv, 1000), 0);
        // With no data SIM every row counts. Rows 2 and 3 share an exp and the stable sort keeps
        // them in index order, so 200 MB empties just those two.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(-1);
        assertArrayEquals(new double[] { 100, 100, 0, 0 }, Bundles.allocate(liv, 200), 0);
    }

    @Test public void expiryFormsOfPurchaseMessages() throws Exception {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2031, Calendar.JANUARY, 5, 23, 59, 59);
        String[] forms = { "Souscrit 1Go, expire le 05-01-2031", "Credited 100MB for 7 days", "Vous avez acheté 50Mo valable 24 heures",
                "Activated 1GB until 05/01/2031 at 08:30", "Purchased 200MB" };
        // A date alone means 23:59:59.999 on that day, and a span of days or hours is added to
        // now. An 08:30 after the date sets that time with zero seconds, 15 h 29 min 59 s before
        // 23:59:59. With no date and no span the result is 0.
        long[] want = { day.getTimeInMillis() + 999, now + 7 * 24 * HOUR, now + 24 * HOUR,
                day.getTimeInMillis() - 15 * HOUR - 29 * MIN - 59000, 0 };
        // Each call appends to a book that starts empty, so bundle i comes from form i.
        for (int i = 0; i < forms.length; i++) {
            Bundles.addFromSms(app, "Camtel", forms[i], now, -1);
            assertEquals(forms[i], want[i], bundles().getJSONObject(i).getLong("exp"));
        }
        Bundles.addFromSms(app, "Camtel", "You received 1GB, 200MB left", now, -1);   // a balance, not a purchase
        // received is a purchase word, but left is a balance word, and any balance word makes
        // addFromSms add nothing.
        assertEquals(forms.length, bundles().length());
    }
}
