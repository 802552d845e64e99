// Stand-in for the host's builder of a step's inner model.
package com.garnolor.dqc.tasks.common.usersteps;

import com.garnolor.dqc.model.elements.IModel;

public interface IModelConfiguratorProvider {
    void setFileName(String fileName);

    /** True when the name or the file changed since the model was last built. */
    boolean configFileChanged();

    CreateModelMessenger createModelAndApplyProperties() throws Exception;

    class CreateModelMessenger {
        public IModel model;
    }
}
