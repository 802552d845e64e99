// Stand-in for the host's record format listener.
package com.garnolor.dqc.model.elements.data;

public interface IRecordFormatListener {
    void recordFormatChanged(IRecordFormat oldFormat, IRecordFormat newFormat);
}
