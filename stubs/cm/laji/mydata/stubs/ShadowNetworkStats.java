/*
 * Stand-in for the result of a network-usage query (see ShadowNetworkStatsManager): walks the rows
 * it was given, one bucket each.
 */
package cm.laji.mydata.stubs;

import android.app.usage.NetworkStats;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(NetworkStats.class)
public class ShadowNetworkStats {
    List<long[]> rows;
    int next;

    /**
     * Ignores every argument, unlike Android's constructor, which opens a stats session through
     * the service; rows come only from a later assignment.
     */
    @Implementation
    protected void __constructor__(Context c, NetworkTemplate t, int flags, long start, long end, INetworkStatsService s) {}

    static void fill(NetworkStats.Bucket b, long[] r) {
        ReflectionHelpers.setField(b, "mBeginTimeStamp", r[0]);
        ReflectionHelpers.setField(b, "mEndTimeStamp", r[1]);
        ReflectionHelpers.setField(b, "mUid", (int) r[2]);
        ReflectionHelpers.setField(b, "mRxBytes", r[3]);
        ReflectionHelpers.setField(b, "mTxBytes", r[4]);
    }

    @Implementation protected boolean hasNextBucket() { return next < rows.size(); }

    @Implementation protected boolean getNextBucket(NetworkStats.Bucket b) {
        if (!hasNextBucket()) return false;
        fill(b, rows.get(next++));
        return true;
    }

    @Implementation protected void close() {}
}
