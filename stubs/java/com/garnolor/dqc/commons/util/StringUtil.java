// Stand-in for the host's string helpers.
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    /** Splits on every occurrence of the char; empty parts are kept. */
    public static String[] split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
