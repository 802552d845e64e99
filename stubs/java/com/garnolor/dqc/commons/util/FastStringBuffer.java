// Stand-in for the host's string buffer.
package com.garnolor.dqc.commons.util;

public class FastStringBuffer {
    private final StringBuilder sb = new StringBuilder();

    public FastStringBuffer append(char c) {
        sb.append(c);
        return this;
    }

    public FastStringBuffer append(String s) {
        sb.append(s);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
