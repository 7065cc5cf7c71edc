package cm.laji.mydata;

import static org.junit.Assert.*;

import cm.laji.mydata.stubs.ShadowNetworkStatsManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTrafficStats;

/** The mobile meter and the usage figures that the bridge answers from it. */
public class MeterTest extends AppTest {
    static void counter(int bytes) { ShadowTrafficStats.setMobileRxBytes(bytes); ShadowTrafficStats.setMobileTxBytes(0); }

    @Test public void counterGrowsWithTheMobileCounters() {
        counter(1000);
        assertEquals("0", dm.cum());                                  // the first reading seeds the baseline
        assertEquals("0", dm.usedSince());
        counter(5000);
        assertEquals("4000", dm.liveCounter());
        assertEquals("4000", dm.usedSince());
        dm.markCounter();
        counter(6000);
        assertEquals("5000", dm.cum());
        assertEquals("1000", dm.usedSince());
    }

    @Test public void usageInAWindowComesFromTheMeterThenTheSimThenAndroid() throws Exception {
        long now = System.currentTimeMillis();
        ShadowNetworkStatsManager.record(now - 30 * MIN, now - 20 * MIN, 1, 600, 400);
        String from = String.valueOf(now - HOUR), to = String.valueOf(now + HOUR);
        assertEquals("1000", dm.usageBetween(from, to));               // no meter history yet: Android's figure
        assertEquals("0", dm.usageBetweenSim(from, to, "5"));         // a SIM that carries no data
        JSONObject r = new JSONObject(dm.usageSinceSim(from, "-1"));
        assertEquals(1000, r.getLong("bytes"));
        assertTrue(r.getBoolean("exact"));
        counter(1000); dm.cum();
        counter(2000); dm.cum();                                      // the first history point
        // moved an hour back, so that the millisecond between the window's end and the meter's last
        // reading is no share of the window
        String h = Meter.prefs(app).getString("hist", "");
        long t = Meter.prefs(app).getLong("hLast", 0) - HOUR;
        Meter.prefs(app).edit().putString("hist", t + h.substring(h.indexOf(','))).apply();
        counter(5000);
        assertEquals("3000", dm.usageBetween(String.valueOf(t), to));
        assertEquals(3000, new JSONObject(dm.usageSince(String.valueOf(t))).getLong("bytes"), 1);
    }

    @Test public void todayIsTheLargerOfMeterAndAndroid() {
        counter(1000);
        assertEquals("0", dm.today());
        long now = System.currentTimeMillis();
        ShadowNetworkStatsManager.record(now - 1000, now, 1, 2500, 500);
        counter(3000);
        assertEquals("3000", dm.today());
        counter(9000);
        assertEquals("8000", dm.today());
    }

    @Test public void stepCountsReboots() {
        long[] r = Meter.step(100, 5000, 10_000, 1, 0, 0, 700, 20_000, 2);   // boot count changed
        assertArrayEquals(new long[] { 800, 0, 0 }, r);
        r = Meter.step(100, 5000, 10_000, -1, 0, 0, 700, 5_000, -1);        // uptime went back
        assertEquals(800, r[0]);
        r = Meter.step(100, 5000, 10_000, 1, 0, 0, Meter.SLACK + 1, 0, 2);  // more than uptime allows
        assertEquals(100, r[0]);
    }

    @Test public void stepBanksABackwardJumpAndDropsItsRecovery() {
        long[] r = Meter.step(100, 5000, 0, 1, 0, 0, 3000, 1000, 1);
        assertArrayEquals(new long[] { 100, 2000, 1000 }, r);               // nothing counted, 2000 banked
        r = Meter.step(r[0], 3000, 1000, 1, r[1], r[2], 5100, 2000, 1);     // 2100 back: 100 is new
        assertArrayEquals(new long[] { 200, 0, 1000 }, r);
        r = Meter.step(100, 3000, 1000, 1, 2000, 1000, 5100, 1000 + 900_001, 1);   // the bank is stale
        assertEquals(2200, r[0]);
    }

    @Test public void stepDropsAnImplausibleDelta() {
        assertEquals(100, Meter.step(100, 0, 0, 1, 0, 0, Meter.SLACK + 40L * 1024 * 1024 + 1, 1000, 1)[0]);
        assertEquals(100 + Meter.SLACK, Meter.step(100, 0, 0, 1, 0, 0, Meter.SLACK, 0, 1)[0]);
    }

    @Test public void fromRowsSpreadsPointsOverTheWindow() {
        java.util.List<long[]> pts = Arrays.asList(new long[] { 0, 0, 1 }, new long[] { 1000, 500, 1 },
                new long[] { 2000, 1500, 2 }, new long[] { 3000, 1000, 2 });
        assertEquals(375, Meter.fromRows(pts, 250, 1000, -1));
        assertEquals(1500, Meter.fromRows(pts, 0, 5000, -1));              // a drop counts 0
        assertEquals(500, Meter.fromRows(pts, 0, 5000, 1));                // only SIM 1's segments
        assertEquals(1000, Meter.fromRows(pts, 0, 5000, 2));
        assertEquals(-1, Meter.fromRows(pts, -1, 5000, -1));               // before the oldest point
        assertEquals(-1, Meter.fromRows(pts.subList(0, 1), 0, 5000, -1));
    }
}
