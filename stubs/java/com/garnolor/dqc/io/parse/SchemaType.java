// Stand-in for the host's value parser: the text form of each column type and back. An empty
// text of a non-string type is null, and null is written as an empty text.
package com.garnolor.dqc.io.parse;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SchemaType {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final RuntimeDataType type;

    private SchemaType(RuntimeDataType type) {
        this.type = type;
    }

    public static SchemaType getSchemaType(RuntimeDataType type) {
        return new SchemaType(type);
    }

    public String serializeToString(Object value) {
        if (value == null) {
            return "";
        }
        return type == RuntimeDataType.DATETIME ? new SimpleDateFormat(DATE_FORMAT).format((Date) value) : value.toString();
    }

    public Object createInstance(String text) throws ParseException {
        if (type.isString()) {
            return text;
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            switch (type) {
                case INTEGER: return Integer.valueOf(text);
                case LONG: return Long.valueOf(text);
                case FLOAT: return Double.valueOf(text);
                case BOOLEAN:
                    if (!text.equals("true") && !text.equals("false")) {
                        throw new ParseException("Not a boolean: " + text, 0);
                    }
                    return Boolean.valueOf(text);
                default: return new SimpleDateFormat(DATE_FORMAT).parse(text);
            }
        } catch (NumberFormatException e) {
            throw new ParseException("Not a " + type.name().toLowerCase() + ": " + text, 0);
        }
    }
}
