/*
 * Stand-in for cn.jiguang.analytics.android.core.util.MathUtils of the JiGuang analytics SDK,
 * which is not available here.
 */
package cn.jiguang.analytics.android.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtils {

    private MathUtils() {
    }

    /** value rounded half up to the given number of decimal places. */
    public static double round(final float value, final int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
