package com.garnolor.simplecluster.execnode.component;

/**
 * SimpleCluster Execute Node Rpc interface.
 *  
 */
public interface ISCExecuteNodeService {

    /**
     * @return true if it is really me.
     */
    boolean isAlive();

}
