// Stand-in for the host's file helpers.
package com.garnolor.dqc.io.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FsUtil {
    /** Copies all bytes, then closes both streams. */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        try (InputStream in = is; OutputStream out = os) {
            in.transferTo(out);
        }
    }

    /** Deletes the folder's content, and the folder itself when deleteSelf is true. */
    public static void deleteDir(File dir, boolean deleteSelf) throws IOException {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    deleteDir(f, true);
                } else if (!f.delete()) {
                    throw new IOException("Cannot delete " + f);
                }
            }
        }
        if (deleteSelf && dir.exists() && !dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }
}
