// Stand-in for the host's serialization helpers: 4-byte big-endian ints and int-length-prefixed
// UTF-8 strings (length -1 stands for null).
package com.garnolor.dqc.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SerializationUtils {
    public static byte[] serializeInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** Throws EOFException when the stream ends before four bytes. */
    public static int deserializeInt(InputStream is) throws IOException {
        return new DataInputStream(is).readInt();
    }

    public static byte[] serializeString(String s) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            serializeString(s, os);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return os.toByteArray();
    }

    public static void serializeString(String s, OutputStream os) throws IOException {
        if (s == null) {
            os.write(serializeInt(-1));
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        os.write(serializeInt(bytes.length));
        os.write(bytes);
    }

    /** A null string is accepted only when nullAllowed is true. */
    public static String deserializeString(InputStream is, boolean nullAllowed) throws IOException {
        int length = deserializeInt(is);
        if (length == -1 && nullAllowed) {
            return null;
        }
        if (length < 0) {
            throw new IOException("Invalid string length " + length + ".");
        }
        byte[] bytes = new byte[length];
        new DataInputStream(is).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
