/*
 * Holds a static text helper; the private constructor keeps the class from being instantiated.
 */
package util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Appends value and then tail, and returns the whole text. */
    public static String appendTail(StringBuilder builder, String value, String tail) {
        return builder.append(value).append(tail).toString();
    }
}
