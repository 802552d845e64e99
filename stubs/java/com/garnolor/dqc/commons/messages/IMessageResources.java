// Stand-in for the host's message resources.
package com.garnolor.dqc.commons.messages;

public interface IMessageResources {
    /** The text of the key with {0}.. replaced by the arguments; the key itself when unknown. */
    String getMessage(String key, Object[] args);
}
