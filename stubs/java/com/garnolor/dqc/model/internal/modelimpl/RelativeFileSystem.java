// Stand-in for the host's relative file system: names resolve against the given folder,
// temporary files come from the parent.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.LocalFileSystem;

import java.io.File;
import java.io.IOException;

public class RelativeFileSystem extends LocalFileSystem {
    private final IFileSystem parent;

    public RelativeFileSystem(IFileSystem parent, File dir) {
        super(dir);
        this.parent = parent;
    }

    @Override
    public File createTempFile() throws IOException {
        return parent.createTempFile();
    }
}
