/*
 * Stand-in for cn.jiguang.api.JCoreInterface, the core service of the JiGuang SDK, which is not
 * available here. Nothing is sent anywhere; it only answers what the analytics pieces ask.
 */
package cn.jiguang.api;

public final class JCoreInterface {

    private JCoreInterface() {
    }

    /** The time a report is made, in seconds since 1970. */
    public static long getReportTime() {
        return System.currentTimeMillis() / 1000;
    }
}
