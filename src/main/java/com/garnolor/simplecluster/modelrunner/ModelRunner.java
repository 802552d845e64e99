/*
 * Loads a processing model from a configuration file, validates it and starts a runner for it. It
 * then finds the model's input and output record-cache steps and wraps them in a CSV consumer and
 * a CSV producer. Each run call handles one chunk: CSV text from the input stream becomes records,
 * the data flow runs, and the records it produced are written as CSV to the output stream. Input
 * and output counters add up over every chunk handled. dispose stops the runner.
 */
package com.garnolor.simplecluster.modelrunner;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.parse.SchemaType;
import com.garnolor.dqc.model.elements.CycleInModelDetectedException;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.steps.CreateStepException;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.InvalidLicenseException;
import com.garnolor.dqc.processor.engine.InvalidPluginConfigurationException;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.engine.StartupFailedException;
import com.garnolor.dqc.processor.internal.runner.RuntimeModel;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.simplecluster.io.ICsvRecordsConsumer;
import com.garnolor.simplecluster.io.ICsvRecordsProducer;
import com.garnolor.simplecluster.io.SCCsvReader;
import com.garnolor.simplecluster.io.SCCsvWriter;
import com.garnolor.simplecluster.model.ModelIOStepsHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ModelRunner {
	private final ILogger logger;

    /**
     * Running totals over every call to run on this instance; they are never reset.
     */
    private int outputRecordsProcessed = 0;
    private int inputRecordsProcessed = 0;
    
    
	public int getOutputRecordsProcessed() {
		return outputRecordsProcessed;
	}
	public int getInputRecordsProcessed() {
		return inputRecordsProcessed;
	}	
	/**
	 * Single checked exception for every setup failure, so callers see one type that holds a
	 * readable message.
	 */
	public static class ModelRunnerInitException extends Exception {
		private static final long serialVersionUID = 1L;

		public ModelRunnerInitException(String msg) {
			super(msg);
		}		
	}
	
    /**
     * Created once in the constructor and shared by every chunk; dispose stops it.
     */
    private final ProcessorEngine.Runner runner;


	private CsvRecordConsumer recordConsumer;
	private CsvRecordProducer recordProducer;
	
	/**
	 * Each checked exception from the engine is turned into a ModelRunnerInitException with its
	 * localized message. Fatal validation messages become that exception's text.
	 */
	public ModelRunner(File configFile, IFileSystem fs, IDatabaseSupport dbSupport, IContributedSupportRegistry contributedSupport, ILogger logger) throws ModelRunnerInitException {
		this.logger = logger;
		final ProcessorEngine processorEngine = ProcessorEngine.INSTANCE;
		try {
			IModel model = processorEngine.createModel(configFile, fs, dbSupport, contributedSupport);
			ModelMessages msgs = model.validate();
			if (msgs.isFatal()) {
				StringWriter sw = new StringWriter();
				try {
					// Both message streams go to the same writer, so the exception text holds
					// both. If printing fails with an IOException, the exception is still thrown
					// with whatever text was written.
					msgs.printMessages(PluginConfiguration.getInstance().getMessageResources(), sw, sw);
					sw.close();
				} catch (IOException e) {
				}			
				throw new ModelRunnerInitException(sw.toString());
			}
			
			runner = processorEngine.createRunner(model);
			// The runner is stopped when building the adapters fails, as nobody can dispose it then.
			try {
				final RuntimeModel runtimeModel = runner.getRuntimeModel();
			

				ModelIOStepsHelper modelIOStepsHelper = new ModelIOStepsHelper(model);

				InputStep inConfStep = modelIOStepsHelper.getInConfStep();			
				OutputStep outConfStep = modelIOStepsHelper.getOutConfStep();
				// A step that is not a record-cache step fails this cast with a RuntimeException.
				// The catch below handles it by stopping the runner.
				IRecordCacheInputStep inStep = (IRecordCacheInputStep) runtimeModel.getStep(inConfStep.getId(), new String []{});
				IRecordCacheOutputStep outStep = (IRecordCacheOutputStep) runtimeModel.getStep(outConfStep.getId(), new String []{});
			
				ColumnInfo []inputCols = modelIOStepsHelper.getInCols();
				ColumnInfo []outputCols = modelIOStepsHelper.getOutCols();

			
				// The consumer and producer each make their own serializers from their column
				// lists, so column i always pairs with serializer i.
				recordConsumer = new CsvRecordConsumer(inStep, inputCols);									
				recordProducer = new CsvRecordProducer(outStep, outputCols);
			} catch (RuntimeException e) {
				runner.stop();
				throw e;
			}
			
		} catch (InvalidPluginConfigurationException e) {
			throw new ModelRunnerInitException(e.getLocalizedMessage());
		} catch (InvalidLicenseException e) {
			throw new ModelRunnerInitException(e.getLocalizedMessage());
		} catch (InvalidConfigException e) {
			throw new ModelRunnerInitException(e.getLocalizedMessage());
		} catch (CreateStepException e) {
			throw new ModelRunnerInitException(e.getLocalizedMessage());
		} catch (StartupFailedException e) {
			throw new ModelRunnerInitException(e.getLocalizedMessage());
		} catch (CycleInModelDetectedException e) {
			throw new ModelRunnerInitException(e.getLocalizedMessage());
		}
	}

	public boolean run(InputStream is, OutputStream os) throws Exception {
		// Clears records buffered from the previous chunk. Without this, endOfRecords would feed
		// the old records into the input step again.
		recordConsumer.reset();
		try {
			
			SCCsvReader r = new SCCsvReader(is, recordConsumer);
			r.read();
			
			// The input count is added before the flow runs, so it still grows for a chunk that
			// fails later in this method.
			inputRecordsProcessed+=r.getDataCountProcessed();
			//execute the record data flow
			runner.run();
			
			// The writer pulls records through the producer, which drains and resets the output
			// step.
			SCCsvWriter w = new SCCsvWriter(os, recordProducer);
			w.write();
            outputRecordsProcessed += w.dataCountProcessed();
			return true;
		} catch (Exception e) {
			logger.warn("Error when processed a chunk.", e);
			return false;
		} 
	}
	
	/**
	 * Reads the records the flow has produced in the output step and exposes them to the CSV
	 * writer as string fields.
	 */
	private class CsvRecordProducer implements ICsvRecordsProducer {
		private final IRecordCacheOutputStep outStep;
		private final SchemaType []serializers;
		private final ColumnInfo []outputCols;

		public CsvRecordProducer(IRecordCacheOutputStep outStep, ColumnInfo []outputCols) {
			super();
			this.outStep = outStep;
			this.outputCols = outputCols;
			this.serializers = createSerializers(outputCols);
		}
		

		@Override
		public Iterator<ICsvRecordWrapper> getRecords() {
			// All records are drained at once into a list, and the output step is reset in the
			// finally block. The next chunk therefore starts with an empty step even if draining
			// failed. A ProcessingException is rethrown unchecked because the interface method
			// declares no checked exceptions.
			final Collection<StepDataRecord> recs = new ArrayList<StepDataRecord>();
			try {
				try {
					StepDataRecord rec;
					while ((rec = outStep.getDataRecord()) != null) {
						recs.add(rec);
					}
				} finally {
					outStep.reset();
				}
			} catch (ProcessingException e) {
				throw new RuntimeException(e);
			}
			final Iterator<StepDataRecord> recsIterator = recs.iterator();			
			
			return new Iterator<ICsvRecordWrapper>() {

				@Override
				public void remove() {
					// Records are only read here, so removal is refused.
					throw new IllegalStateException("Not implemented.");
				}

				@Override
				public ICsvRecordWrapper next() {
					StepDataRecord r = recsIterator.next();
					return new CsvRecordWrapper(r);
				}

				@Override
				public boolean hasNext() {
					return recsIterator.hasNext();
				}
			};
		}

		@Override
		public int getColumnCount() {
			return outputCols.length;
		}

		
		@Override
		public boolean isColumnString(int i) {
			// Lets the writer know which columns hold string values, using the declared column
			// type.
			return outputCols[i].getType().isString();
		}
		
		/**
		 * Serializes one field at a time: index i picks the column name used to read the value and
		 * the matching SchemaType that renders it.
		 */
		public class CsvRecordWrapper
				implements ICsvRecordWrapper {
			private final StepDataRecord rec;

			public CsvRecordWrapper(StepDataRecord rec) {
				super();
				this.rec = rec;
			}

			@Override
			public String getValue(int i) {
				return serializers[i].serializeToString(rec.getValue(outputCols[i].getName()));
			}
		}
	}
	
	/**
	 * Builds one SchemaType per column, in column order, from each column's declared type.
	 */
	private SchemaType []createSerializers(ColumnInfo []cols) {
		SchemaType []serializers = new SchemaType[cols.length];
		for (int i=0; i<cols.length; i++) {
			serializers[i] = SchemaType.getSchemaType(cols[i].getType());
		}
		return serializers;
	}
	
	/**
	 * Parses CSV rows into records and buffers them until the reader signals the end. The whole
	 * batch is then handed to the input step.
	 */
	private class CsvRecordConsumer implements ICsvRecordsConsumer {
		private final Collection<StepDataRecord> records = new ArrayList<StepDataRecord>();
		private final IRecordCacheInputStep inStep;
		private final SchemaType []serializers;
		private final ColumnInfo []inputCols;
		
		
		public CsvRecordConsumer(IRecordCacheInputStep inStep, ColumnInfo []inputCols) {
			super();
			this.inStep = inStep;
			this.inputCols = inputCols;
			this.serializers = createSerializers(inputCols);
		}
		
		public void reset() {
			records.clear();
		}

		@Override
		public void endOfRecords() {
			for (StepDataRecord dataRecord : records) {
				try {					
					inStep.addDataRecord(dataRecord);
				} catch (ProcessingException e) {
					throw new RuntimeException(e);
				}
			}
		}

		@Override
		public void putRecord(String[] rowFields) {
			// A row must have exactly one field per input column. With three columns, a two-field
			// row fails here before any value is parsed.
			AssertUtil.assertEquals(rowFields.length, inputCols.length, "Wrong count of columns.");
			StepDataRecord r = new StepDataRecord();
			for (int i=0; i<rowFields.length; i++) {
				try {
					// Each field is parsed by its column's SchemaType and stored under the column
					// name. A ParseException stops the whole row.
					r.setValue(inputCols[i].getName(), serializers[i].createInstance(rowFields[i]));
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
			records.add(r);
		}		
	}

	
	/**
	 * Stops the runner created by the constructor; the runner is not used again after this.
	 */
	public void dispose() throws Exception {
		if (runner != null) {
			runner.stop();
		}
	}
	
}
