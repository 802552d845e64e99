// Stand-in for the host's running input step fed by the caller.
package com.garnolor.dqc.tasks.common.online;

public interface IRecordCacheInputStep {
    void addDataRecord(StepDataRecord rec) throws ProcessingException;
}
