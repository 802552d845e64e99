// Stand-in for the host's zip archive, on java.util.zip.
package com.garnolor.dqc.commons.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipArchive {
    private ZipOutputStream zos;
    private ZipInputStream zis;

    public ZipArchive(OutputStream os) {
        zos = new ZipOutputStream(os);
    }

    /** Reads the zip that starts at the stream's current position. */
    public ZipArchive(InputStream is) {
        zis = new ZipInputStream(is);
    }

    /** Adds the stream's bytes as folder/name; an empty folder means the archive root. */
    public void add(InputStream is, String name, String folder) throws IOException {
        String entry = folder.isEmpty() ? name : folder.replace(File.separatorChar, '/') + "/" + name;
        zos.putNextEntry(new ZipEntry(entry));
        is.transferTo(zos);
        zos.closeEntry();
    }

    public void close() throws IOException {
        if (zos != null) {
            zos.close();
        } else {
            zis.close();
        }
    }

    public void extractAll(File dir) throws IOException {
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            File f = new File(dir, e.getName());
            if (e.isDirectory()) {
                f.mkdirs();
                continue;
            }
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                zis.transferTo(os);
            }
        }
    }
}
