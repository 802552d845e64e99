// Stand-in for the host's step endpoint: a named input or output with a record format whose
// changes are passed to the listeners. The last two arguments are not used by this stand-in.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordFormatListener;

import java.util.ArrayList;
import java.util.List;

public class EndPoint {
    private final String name;
    private final List<IRecordFormatListener> listeners = new ArrayList<>();
    private IRecordFormat recordFormat;

    public EndPoint(Object step, String name, boolean input, boolean optional, int maxConnections) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addRecordFormatListener(IRecordFormatListener l) {
        listeners.add(l);
    }

    public IRecordFormat getRecordFormat() {
        return recordFormat;
    }

    public void setRecordFormat(IRecordFormat fmt) {
        IRecordFormat old = recordFormat;
        recordFormat = fmt;
        for (IRecordFormatListener l : listeners) {
            l.recordFormatChanged(old, fmt);
        }
    }
}
