/*
 * Implements the execution-node registry calls by forwarding each one unchanged to an
 * ExecNodesRegistry supplied at construction. Validation, duplicate handling and thread safety
 * therefore come from that registry, not from this class.
 */
package com.garnolor.simplecluster.registry.service;

import com.garnolor.simplecluster.registry.component.ExecNodesRegistry;

public class SCRegisterComponentExecServiceImpl implements ISCRegistryComponentExecService {

    /**
     * Registry handed in by the caller; the same instance can also back the step service and the
     * console page.
     */
    private final ExecNodesRegistry register;

    public SCRegisterComponentExecServiceImpl(ExecNodesRegistry register) {
        super();
        this.register = register;
    }

    /** {@inheritDoc} */
    @Override
    public void deregisterExecNode(String hostname, int dataPort) {
        register.deregisterNode(hostname, dataPort);
    }

    /** {@inheritDoc} */
    @Override
    public void registerExecNode(String hostname, int dataPort, String[] groups) {
        register.registerNode(hostname, dataPort, groups);
    }

    /** {@inheritDoc} */
    @Override
    public boolean amIRegistered(String hostname, int dataPort) {
        return register.isRegistered(hostname, dataPort);
    }

}
