// Stand-in for the host's launch types.
package com.garnolor.dqc.commons.launch;

public enum LaunchType {
    MAP_REDUCE, SPARK
}
