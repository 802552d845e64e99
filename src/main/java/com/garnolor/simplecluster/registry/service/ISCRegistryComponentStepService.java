/*
 * Lets a step ask the registry for the execution nodes registered in one group.
 */
package com.garnolor.simplecluster.registry.service;

import com.garnolor.simplecluster.registry.service.to.SCExecNodeTO;

public interface ISCRegistryComponentStepService {
    public SCExecNodeTO [] getAvailableNodes(String group);
}
