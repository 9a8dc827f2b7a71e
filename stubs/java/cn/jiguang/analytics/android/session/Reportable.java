/*
 * Stand-in for cn.jiguang.analytics.android.session.Reportable of the JiGuang analytics SDK, which
 * is not available here: something that can be put into an analytics report (PageSession).
 */
package cn.jiguang.analytics.android.session;

import org.json.JSONObject;

public interface Reportable {

    /** The report entry of this object. */
    JSONObject toJson();
}
