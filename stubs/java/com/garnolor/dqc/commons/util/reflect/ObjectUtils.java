// Stand-in for the host's object helpers.
package com.garnolor.dqc.commons.util.reflect;

import java.util.Objects;

public class ObjectUtils {
    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
