/*
 * Carries an execution node's hostname and data port between the registry and the step; the
 * no-argument constructor and setters allow it to be filled field by field.
 */
package com.garnolor.simplecluster.registry.service.to;

/**
 * Transfer object with properties of the execution node.
 */
public class SCExecNodeTO {

    private String hostname;
    private int dataPort;

    public void setDataPort(int dataPort) {
        this.dataPort = dataPort;
    }

    public SCExecNodeTO() {
    }

    public SCExecNodeTO(String hostname, int dataPort) {
        super();
        this.hostname = hostname;
        this.dataPort = dataPort;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getDataPort() {
        return dataPort;
    }

    @Override
    public String toString() {
        // Prints the hostname and port separated by a space, or only the port when hostname is
        // null, e.g. "node1 9000" or "9000".
        StringBuilder b = new StringBuilder();
        if(hostname != null) {
            b.append(hostname).append(' ');
        }
        b.append(dataPort);
        return b.toString();
    }

}
