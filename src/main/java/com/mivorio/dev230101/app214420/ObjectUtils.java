/*
 * Compares two references for equality without failing when the first is null.
 */
package com.mivorio.dev230101.app214420;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or a.equals(b). */
    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
