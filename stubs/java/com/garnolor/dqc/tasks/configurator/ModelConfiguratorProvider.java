// Stand-in for the host's builder of a step's inner model: builds the named plan with the engine
// through the model context's file system. This stand-in applies no properties.
package com.garnolor.dqc.tasks.configurator;

import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.tasks.common.usersteps.IModelConfiguratorProvider;

import java.io.File;
import java.util.Objects;
import java.util.Properties;

public class ModelConfiguratorProvider implements IModelConfiguratorProvider {
    private final IModelContext context;
    private String fileName;
    private String builtFileName;
    private long builtModified;

    public ModelConfiguratorProvider(IModelContext context, Properties properties, int depth) {
        this.context = context;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean configFileChanged() {
        try {
            return !Objects.equals(fileName, builtFileName) || context.getFileSystem().getFile(fileName).lastModified() != builtModified;
        } catch (Exception e) {
            return true;
        }
    }

    public CreateModelMessenger createModelAndApplyProperties() throws Exception {
        File f = context.getFileSystem().getFile(fileName);
        CreateModelMessenger m = new CreateModelMessenger();
        m.model = ProcessorEngine.INSTANCE.createModel(f, context.getFileSystem(), null, context);
        builtFileName = fileName;
        builtModified = f.lastModified();
        return m;
    }
}
