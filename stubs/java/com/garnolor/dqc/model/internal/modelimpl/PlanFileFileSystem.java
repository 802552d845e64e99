// Stand-in for the host's plan file system: names resolve against the plan's folder, and a name
// that starts with ${variable} resolves through the folder of that path variable.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PlanFileFileSystem extends RelativeFileSystem {
    private final Map<String, File> pathVariables = new HashMap<>();

    public PlanFileFileSystem(IFileSystem parent, File dir) {
        super(parent, dir);
    }

    public void addPathVariable(String name, File dir) {
        pathVariables.put(name, dir);
    }

    @Override
    public File getFile(String name) throws PathException {
        if (name != null && name.startsWith("${")) {
            int end = name.indexOf('}');
            File dir = end < 0 ? null : pathVariables.get(name.substring(2, end));
            if (dir == null) {
                throw new PathException("Unknown path variable in '" + name + "'.");
            }
            return new File(dir, name.substring(end + 1));
        }
        return super.getFile(name);
    }
}
