// Stand-in for the host's failure of a remote call (dead peer or error on the peer's side).
package com.garnolor.dqc.communication.rpc.common;

public class RpcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RpcException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
