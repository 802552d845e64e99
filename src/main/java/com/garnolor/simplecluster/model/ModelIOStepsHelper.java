/*
 * Finds a model's input and output steps and captures their column layouts. The input columns are
 * rebuilt from the input step's column definitions with read-write access. The output columns are
 * taken from the output step's first endpoint record format.
 */
package com.garnolor.simplecluster.model;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.usersteps.io.IOStepBase;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;

public class ModelIOStepsHelper {
	private final OutputStep outConfStep;
	private final InputStep inConfStep;
	private final ColumnInfo[] inCols;
	private final ColumnInfo[] outCols;
	public OutputStep getOutConfStep() {
		return outConfStep;
	}
	public InputStep getInConfStep() {
		return inConfStep;
	}
	public ColumnInfo[] getInCols() {
		return inCols;
	}
	public ColumnInfo[] getOutCols() {
		return outCols;
	}
	public ModelIOStepsHelper(IModel model) {
		IStepReference[] steps = model.getSteps();
		// findStep returns the first step in model order whose class is the requested type or a
		// subclass, and throws IllegalStateException when none matches, so a model lacking either
		// step cannot be wrapped.
		outConfStep = (OutputStep)findStep(OutputStep.class, steps);
		inConfStep = (InputStep)findStep(InputStep.class, steps);
		ColumnDef[] inColumns = inConfStep.getColumns();
		
		inCols = new ColumnInfo[inColumns.length];
		for (int i = 0; i < inColumns.length; i++) {
			inCols[i] =  new ColumnInfo(inColumns[i].getType(), inColumns[i].getName(), AccessMode.RW);
		}
		
		outCols = getCols(outConfStep);
	}
	private static ColumnInfo[] getCols(IOStepBase s) {
		// Only the first endpoint's record format is used.
		return s.getEndpoints()[0].getRecordFormat().getColumns();
	}
	
	private static Object findStep(Class<?> c, IStepReference[] steps) {
	  for (int i = 0; i < steps.length; i++) {
		if (c.isAssignableFrom(steps[i].getStep().getClass()))
			return steps[i].getStep();
	  }
	  throw new IllegalStateException("Input or output step not found.");
   }
}
