// Stand-in for the host's @Algorithm annotation.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Algorithm {
    String largeIcon();
    AlgorithmCategory category();
}
