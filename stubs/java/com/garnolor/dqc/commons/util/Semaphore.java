// Stand-in for the host's semaphore: starts at 0, P blocks until a V.
package com.garnolor.dqc.commons.util;

public class Semaphore {
    private final java.util.concurrent.Semaphore s = new java.util.concurrent.Semaphore(0);

    public void P() throws InterruptedException {
        s.acquire();
    }

    public void V() {
        s.release();
    }
}
