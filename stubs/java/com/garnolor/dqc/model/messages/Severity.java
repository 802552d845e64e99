// Stand-in for the host's message severity.
package com.garnolor.dqc.model.messages;

public enum Severity {
    ERROR
}
