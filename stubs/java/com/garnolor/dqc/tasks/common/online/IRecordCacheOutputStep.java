// Stand-in for the host's running output step drained by the caller.
package com.garnolor.dqc.tasks.common.online;

public interface IRecordCacheOutputStep {
    /** The next record, or null when drained. */
    StepDataRecord getDataRecord() throws ProcessingException;

    void reset();
}
