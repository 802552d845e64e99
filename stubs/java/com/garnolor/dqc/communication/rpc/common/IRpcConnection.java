// Stand-in for the host's RPC connection.
package com.garnolor.dqc.communication.rpc.common;

import java.rmi.RemoteException;

public interface IRpcConnection {
    /** A proxy calling the peer's service, or null when the peer serves no such interface. */
    <T> T lookup(Class<T> iface) throws RemoteException;

    void disconnect(long timeoutMillis) throws RemoteException;
}
