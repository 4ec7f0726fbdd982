// Stand-in for the host SDK's NumberUtils (its maker's, not served).
package com.bytedance.ttgame.sdk.module.utils;

public class NumberUtils {
    /** The decimal int that value holds, or defaultValue when it holds none. */
    public static int getInteger(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
