/*
 * Answers a step's request for available nodes by reading that group's nodes from the
 * ExecNodesRegistry and copying each into a transfer object that holds only hostname and data
 * port.
 */
package com.garnolor.simplecluster.registry.service;

import com.garnolor.simplecluster.registry.component.ExecNode;
import com.garnolor.simplecluster.registry.component.ExecNodesRegistry;
import com.garnolor.simplecluster.registry.service.to.SCExecNodeTO;

public class SCRegistryComponentStepServiceImpl implements ISCRegistryComponentStepService {

    private final ExecNodesRegistry register;

    public SCRegistryComponentStepServiceImpl(ExecNodesRegistry register) {
        super();
        this.register = register;
    }

    /** {@inheritDoc} */
    @Override
    public SCExecNodeTO[] getAvailableNodes(String group) {
        ExecNode [] nodes = register.getNodes(group);
        // The array is sized from the registry's result, so an empty group yields an empty array
        // rather than null; the nodes' groups are not carried over.
        SCExecNodeTO [] nodesTO = new SCExecNodeTO[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            nodesTO[i] = new SCExecNodeTO(nodes[i].getHostname(), nodes[i].getDataPort());
        }
        return nodesTO;
    }

}
