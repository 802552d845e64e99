/*
 * Writes three rows with SCCsvWriter into memory and reads the bytes back with SCCsvReader. The
 * test checks that writer and reader both count 3 records, that the reader signals the end of
 * records, and that each row returns equal field for field.
 */
package com.garnolor.simplecluster.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SCCsvRoundTripTest {

    @Test
    public void rowsWithSeparatorsQualifiersEscapesAndNullsComeBackUnchanged() throws Exception {
        // The values stress the format: a separator inside a value, single quotes, backslashes
        // including a trailing one, an empty value, non-ASCII letters and an embedded newline.
        final String[][] rows = {
            {"a,b", "1", "it's"},
            {"back\\slash \\' end\\", "", "Žluťoučký kůň"},
            {"", "-7", "multi\nline"},
        };
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        SCCsvWriter writer = new SCCsvWriter(os, new ICsvRecordsProducer() {
            public Iterator<ICsvRecordWrapper> getRecords() {
                return Arrays.stream(rows).map(r -> (ICsvRecordWrapper) i -> r[i]).iterator();
            }

            public boolean isColumnString(int index) {
                // Column 1 holds numbers written as non-strings, so its empty value in the second
                // row must still read back as an empty string.
                return index != 1;
            }

            public int getColumnCount() {
                return 3;
            }
        });
        writer.write();
        assertEquals(3, writer.dataCountProcessed());

        final List<String[]> read = new ArrayList<>();
        // A one-element array lets the anonymous consumer set the flag, because captured local
        // variables must be effectively final.
        final boolean[] ended = {false};
        SCCsvReader reader = new SCCsvReader(new ByteArrayInputStream(os.toByteArray()), new ICsvRecordsConsumer() {
            public void putRecord(String[] row) {
                read.add(row);
            }

            public void endOfRecords() {
                ended[0] = true;
            }
        });
        reader.read();

        assertTrue(ended[0]);
        assertEquals(3, reader.getDataCountProcessed());
        for (int i = 0; i < rows.length; i++) {
            assertArrayEquals(rows[i], read.get(i));
        }
    }
}
