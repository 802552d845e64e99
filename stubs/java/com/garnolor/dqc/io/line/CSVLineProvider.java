// Stand-in for the host's CSV parser; hands on to Apache Commons CSV.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVLineProvider {
    private final CSVFormat format;
    private Iterator<CSVRecord> records;

    /** maxLineBytes is not enforced by this stand-in. */
    public CSVLineProvider(int maxLineBytes, String lineSeparator, String fieldSeparator, String qualifier, String escape) {
        this.format = CSVFormat.Builder.create().setDelimiter(fieldSeparator).setQuote(qualifier.charAt(0))
                .setEscape(escape.charAt(0)).setRecordSeparator(lineSeparator).setIgnoreEmptyLines(false).build();
    }

    /** With skipHeader the first line is read and dropped. */
    public void open(InputStream is, String charset, boolean skipHeader) throws IOException {
        records = new CSVParser(new InputStreamReader(is, charset), format).iterator();
        if (skipHeader) {
            readLine();
        }
    }

    /** The next line, or null at the end of the stream. */
    public ParsedLine readLine() throws IOException {
        try {
            return records.hasNext() ? new ParsedLine(records.next().values()) : null;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
