/*
 * Stand-in for cn.jiguang.analytics.android.core.util.ObjectUtils of the JiGuang analytics SDK,
 * which is not available here.
 */
package cn.jiguang.analytics.android.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null or an array without elements. */
    public static boolean isEmpty(final JSONArray array) {
        return array == null || array.length() == 0;
    }

    /** True for null or an object without names. */
    public static boolean isEmpty(final JSONObject object) {
        return object == null || object.length() == 0;
    }
}
