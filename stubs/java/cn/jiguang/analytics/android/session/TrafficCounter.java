/*
 * Stand-in for cn.jiguang.analytics.android.session.TrafficCounter of the JiGuang analytics SDK,
 * which is not available here. An instance is a reading of this app's network byte counters at
 * one moment (PageSession keeps one at the start and one at the end of a page); the static
 * methods read the device's counters now. All come from android.net.TrafficStats.
 */
package cn.jiguang.analytics.android.session;

import android.net.TrafficStats;
import android.os.Process;

public final class TrafficCounter {
    private final long timestamp;
    private final long uidRxBytes;
    private final long uidTxBytes;

    /** Reads this app's counters now. */
    public TrafficCounter() {
        timestamp = System.currentTimeMillis();
        uidRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        uidTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
    }

    /** When the reading was taken, in milliseconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    /** Bytes this app had received at the reading. */
    public long getUidRxBytes() {
        return uidRxBytes;
    }

    /** Bytes this app had sent at the reading. */
    public long getUidTxBytes() {
        return uidTxBytes;
    }

    public static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    public static long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    @Override
    public String toString() {
        return "TrafficCounter{timestamp=" + timestamp + ", uidRxBytes=" + uidRxBytes
                + ", uidTxBytes=" + uidTxBytes + '}';
    }
}
