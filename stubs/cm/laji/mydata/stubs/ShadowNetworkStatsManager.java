/*
 * Stand-in for Android's network-usage records, which Robolectric does not supply: the mobile
 * traffic that a run records as entries (start, end, uid, rx bytes, tx bytes), answered through a
 * real NetworkStatsManager for the window asked. install() registers the "netstats" service so that
 * getSystemService(NETWORK_STATS_SERVICE) gives that manager.
 */
package cm.laji.mydata.stubs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {
    static final List<long[]> ENTRIES = new ArrayList<>();

    /* a run starts with no traffic recorded */
    public static void install() {
        ENTRIES.clear();
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                (INetworkStatsService) Proxy.newProxyInstance(INetworkStatsService.class.getClassLoader(),
                        new Class<?>[] { INetworkStatsService.class }, new InvocationHandler() {
                            public Object invoke(Object p, Method m, Object[] a) { return null; }
                        }));
    }

    public static void record(long start, long end, int uid, long rx, long tx) {
        ENTRIES.add(new long[] { start, end, uid, rx, tx });
    }

    /* the entries that overlap [from, to) */
    static List<long[]> in(long from, long to) {
        List<long[]> out = new ArrayList<>();
        for (long[] e : ENTRIES) if (e[0] < to && e[1] > from) out.add(e);
        return out;
    }

    @Implementation
    protected NetworkStats.Bucket querySummaryForDevice(int type, String subscriberId, long from, long to) {
        long rx = 0, tx = 0;
        for (long[] e : in(from, to)) { rx += e[3]; tx += e[4]; }
        NetworkStats.Bucket b = new NetworkStats.Bucket();
        ShadowNetworkStats.fill(b, new long[] { from, to, -1, rx, tx });
        return b;
    }

    /* a bucket per entry, with its uid, over the window asked */
    @Implementation
    protected NetworkStats querySummary(int type, String subscriberId, long from, long to) {
        List<long[]> rows = new ArrayList<>();
        for (long[] e : in(from, to)) rows.add(new long[] { from, to, e[2], e[3], e[4] });
        return stats(rows);
    }

    /* a bucket per entry, with its own start and end */
    @Implementation
    protected NetworkStats queryDetails(int type, String subscriberId, long from, long to) {
        return stats(in(from, to));
    }

    static NetworkStats stats(List<long[]> rows) {
        NetworkStats ns = ReflectionHelpers.callConstructor(NetworkStats.class,
                ClassParameter.from(Context.class, null), ClassParameter.from(android.net.NetworkTemplate.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L),
                ClassParameter.from(INetworkStatsService.class, null));
        ((ShadowNetworkStats) org.robolectric.shadow.api.Shadow.extract(ns)).rows = rows;
        return ns;
    }
}
