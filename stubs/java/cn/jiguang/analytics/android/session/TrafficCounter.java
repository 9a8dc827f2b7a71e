/*
 * Stand-in for cn.jiguang.analytics.android.session.TrafficCounter of the JiGuang analytics SDK,
 * which is not available here. An instance is a reading of this app's network byte counters at
 * one moment, with the device's total and mobile counters (PageSession keeps one at the start
 * and one at the end of a page). All come from android.net.TrafficStats.
 */
package cn.jiguang.analytics.android.session;

import android.net.TrafficStats;
import android.os.Process;

public final class TrafficCounter {
    private final long timestamp;
    private final long uidRxBytes;
    private final long uidTxBytes;
    private final long totalRxBytes;
    private final long totalTxBytes;
    private final long mobileRxBytes;
    private final long mobileTxBytes;

    /** Reads this app's and the device's counters now. */
    public TrafficCounter() {
        timestamp = System.currentTimeMillis();
        uidRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        uidTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
        totalRxBytes = TrafficStats.getTotalRxBytes();
        totalTxBytes = TrafficStats.getTotalTxBytes();
        mobileRxBytes = TrafficStats.getMobileRxBytes();
        mobileTxBytes = TrafficStats.getMobileTxBytes();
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

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    @Override
    public String toString() {
        return "TrafficCounter{timestamp=" + timestamp + ", uidRxBytes=" + uidRxBytes
                + ", uidTxBytes=" + uidTxBytes + '}';
    }
}
