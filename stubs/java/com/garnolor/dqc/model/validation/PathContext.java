// Stand-in for the host's property path of a message.
package com.garnolor.dqc.model.validation;

public class PathContext {
    private final StringBuilder path = new StringBuilder();

    public PathContext addProperty(String property) {
        path.append('/').append(property);
        return this;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
