// Stand-in for the host's invocation context: the connection a served call came in on.
package com.garnolor.dqc.communication.rpc.common;

public class InvocationContext {
    private static final ThreadLocal<IRpcConnection> CURRENT = new ThreadLocal<>();

    public static IRpcConnection getCurrentConnection() {
        return CURRENT.get();
    }

    static void setCurrentConnection(IRpcConnection conn) {
        CURRENT.set(conn);
    }
}
