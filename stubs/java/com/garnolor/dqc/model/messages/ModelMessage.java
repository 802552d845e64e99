// Stand-in for the host's model message: a key with arguments, a path and sub-messages.
package com.garnolor.dqc.model.messages;

public class ModelMessage {
    private final Object source;
    private final Severity severity;
    private final String key;
    private final Object[] args;
    private final String path;
    private final ModelMessages subMessages = new ModelMessages();

    public ModelMessage(Object source, Severity severity, String key, Object[] args, String path) {
        this.source = source;
        this.severity = severity;
        this.key = key;
        this.args = args;
        this.path = path;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getPath() {
        return path;
    }

    public ModelMessages getSubMessages() {
        return subMessages;
    }
}
