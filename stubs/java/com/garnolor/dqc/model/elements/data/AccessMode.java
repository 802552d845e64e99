// Stand-in for the host's column access modes.
package com.garnolor.dqc.model.elements.data;

public enum AccessMode {
    RW, READ, WRITE
}
