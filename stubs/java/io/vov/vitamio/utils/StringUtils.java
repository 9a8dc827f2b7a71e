/*
 * Stand-in for io.vov.vitamio.utils.StringUtils of the Vitamio player library, which is not
 * available here.
 */
package io.vov.vitamio.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** The elements' texts with separator between them; "" for null or no elements. */
    public static String join(final Object[] elements, final String separator) {
        if (elements == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(elements[i]);
        }
        return sb.toString();
    }
}
