// Stand-in for the host's parsed CSV line.
package com.garnolor.dqc.io.line;

public class ParsedLine {
    private final String[] data;

    public ParsedLine(String[] data) {
        this.data = data;
    }

    public String[] getData() {
        return data;
    }
}
