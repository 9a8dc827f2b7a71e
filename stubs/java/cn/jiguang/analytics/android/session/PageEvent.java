/*
 * Stand-in for cn.jiguang.analytics.android.session.PageEvent of the JiGuang analytics SDK, which
 * is not available here: one named event that happened on a page (PageSession keeps a list).
 */
package cn.jiguang.analytics.android.session;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageEvent {
    private final String name;
    private final long time;

    /** An event called name, at time (milliseconds since 1970). */
    public PageEvent(final String name, final long time) {
        this.name = name;
        this.time = time;
    }

    /** The event as a report entry: its name and its time in seconds. */
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("time", time / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "PageEvent{name='" + name + "', time=" + time + '}';
    }
}
