// Stand-in for the host's file system.
package com.garnolor.dqc.resources.local;

import java.io.File;
import java.io.IOException;

public interface IFileSystem {
    /** A relative name resolves against the file system's folder. */
    File getFile(String name) throws PathException;

    File createTempFile() throws IOException;
}
