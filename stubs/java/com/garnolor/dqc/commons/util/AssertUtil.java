// Stand-in for the host's assertion helpers: a failed condition throws IllegalStateException.
package com.garnolor.dqc.commons.util;

public class AssertUtil {
    public static void assertTrue(boolean condition, String msg) {
        if (!condition) {
            throw new IllegalStateException(msg);
        }
    }

    public static void assertFalse(boolean condition, String msg) {
        assertTrue(!condition, msg);
    }

    public static void assertNotNull(Object o, String msg) {
        assertTrue(o != null, msg);
    }

    public static void assertEquals(int expected, int actual, String msg) {
        assertTrue(expected == actual, msg);
    }

    public static void assertNotEquals(int unexpected, int actual, String msg) {
        assertTrue(unexpected != actual, msg);
    }

    public static void assertNoNullInArray(Object[] arr, String msg) {
        for (Object o : arr) {
            assertNotNull(o, msg);
        }
    }
}
