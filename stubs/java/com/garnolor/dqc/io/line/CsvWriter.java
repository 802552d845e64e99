// Stand-in for the host's CSV writer: string columns are qualified, and the qualifier and the
// escape inside them are preceded by the escape.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter {
    private final boolean header;
    private final String lineSeparator;
    private final String fieldSeparator;
    private final String qualifier;
    private final String escape;

    public CsvWriter(boolean header, String lineSeparator, String fieldSeparator, String qualifier, String escape) {
        this.header = header;
        this.lineSeparator = lineSeparator;
        this.fieldSeparator = fieldSeparator;
        this.qualifier = qualifier;
        this.escape = escape;
    }

    /** Writes every row, then flushes the writer. */
    public void write(IDataTableProvider provider, Writer w) throws IOException {
        int count = provider.getColumnCount();
        if (header) {
            w.write(String.join(fieldSeparator, provider.getColumnNames()) + lineSeparator);
        }
        while (provider.nextRow()) {
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    w.write(fieldSeparator);
                }
                String value = provider.getColumnValue(i);
                if (provider.isColumnString(i)) {
                    value = qualifier + (value == null ? "" : value.replace(escape, escape + escape)
                            .replace(qualifier, escape + qualifier)) + qualifier;
                }
                w.write(value == null ? "" : value);
            }
            w.write(lineSeparator);
        }
        w.flush();
    }
}
