// Stand-in for the host's local file system: names resolve against one folder.
package com.garnolor.dqc.resources.local;

import java.io.File;
import java.io.IOException;

public class LocalFileSystem implements IFileSystem {
    private final File root;

    public LocalFileSystem(File root) {
        this.root = root.getAbsoluteFile();
    }

    public File getFile(String name) throws PathException {
        if (name == null) {
            throw new PathException("No file name.");
        }
        File f = new File(name);
        return f.isAbsolute() ? f : new File(root, name);
    }

    public File createTempFile() throws IOException {
        return File.createTempFile("sc-config", ".tmp");
    }
}
