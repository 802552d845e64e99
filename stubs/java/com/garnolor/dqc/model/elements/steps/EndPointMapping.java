// Stand-in for the host's mapping of a step endpoint to the queue it reads or writes.
package com.garnolor.dqc.model.elements.steps;

public class EndPointMapping {
    private final EndPoint endPoint;
    private final Object queue;

    public EndPointMapping(EndPoint endPoint, Object queue) {
        this.endPoint = endPoint;
        this.queue = queue;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }

    public Object getQueue() {
        return queue;
    }
}
