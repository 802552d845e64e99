/*
 * Lets an execution node register under a set of groups, deregister, and check whether it is
 * registered, keyed by hostname and data port.
 */
package com.garnolor.simplecluster.registry.service;

public interface ISCRegistryComponentExecService {

    void registerExecNode(String hostname, int dataPort, String[] groups);

    void deregisterExecNode(String hostname, int dataPort);

    boolean amIRegistered(String hostname, int dataPort);
}
