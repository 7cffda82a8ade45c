/*
 * One static helper, equal, compares two possibly null references without calling a method on
 * null.
 */
package com.syvitix.music.inna;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * @return true when both are null, or when a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
