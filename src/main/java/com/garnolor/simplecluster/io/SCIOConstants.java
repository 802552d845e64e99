/*
 * Package-private CSV format settings for the reader and writer; MAX_LINE_BYTES, 1,048,576, is
 * passed as the first argument to the reader's CSVLineProvider.
 */
package com.garnolor.simplecluster.io;

import java.nio.charset.Charset;

public class SCIOConstants {
    // Reader and writer must use same values.
    static final String CHARSET_NAME = "UTF-8";
    static final String LINE_SEPARATOR = "\n";
    static final String FIELD_SEPARATOR = ",";
    static final String STRING_QUALIFIER = "'";
    static final String STRING_QUALIFIER_ESCAPE = "\\";

    static final Charset CHARSET = Charset.forName(CHARSET_NAME);

    static final int MAX_LINE_BYTES = 1024 * 1024;
}
