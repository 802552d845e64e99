/*
 * A step that sends its input records to a group of execution nodes reached through a named
 * registry URL, and feeds results to its output queue. Setting the config file name or changing
 * properties calls updateModel. It builds and validates a model from that file, then sets the
 * input record format again. That makes the input listener rebuild the output format from the
 * model's output columns. getInColumnMappings links the input columns to the model's input
 * columns; validation and the runtime instance both rely on it. At run time TheInstance reads
 * input batches on the caller's thread while a QueueProcessor thread handles them, then waits on a
 * shared semaphore.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.Server;
import com.garnolor.dqc.commons.annotations.SupportedAuthentications;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.Semaphore;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordFormatListener;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.environment.error.StepRuntimeErrorSupport;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.dqc.tasks.common.usersteps.IModelConfiguratorProvider;
import com.garnolor.dqc.tasks.configurator.ModelConfiguratorProvider;
import com.garnolor.simplecluster.model.ConfigurationPackHelper;
import com.garnolor.simplecluster.model.ModelIOStepsHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * The step is marked as not supported for MAP_REDUCE and SPARK launches.
 */
@Algorithm(largeIcon = "icons/SimpleCluster.large.png", category = @AlgorithmCategory("category.flow_control"))
@DisplayName("tasks.simple_cluster.name")
@UnsupportedStep({LaunchType.MAP_REDUCE, LaunchType.SPARK})
public class SimpleClusterStep extends ComplexStepConfigBase {

    private final EndPoint in = new EndPoint(this, "in", true, false, 1);
    // Only the input listener sets this endpoint's format; it is derived from the config model's
    // output columns.
    private final EndPoint out = new EndPoint(this, "out", false, false, 1);

    // Passed as-is to ExecNodesConnections when the step runs.
    private boolean compressedChunks = false;

    private String registry;
    private String group;
    // Passed to RecordCacheQueue together with the number of node connections.
    private int chunkSize = 10000;
    private String configFileName;

    // Null when there is no file name or provider, when validation is fatal, or when building the
    // model threw.
    private IModel configModel = null;
    private IModelConfiguratorProvider modelConfProvider = null;
    private ModelIOStepsHelper modelIOStepsHelper = null;
    // The last validation messages, or one error built from the exception; validateStep nests them
    // under its missing-model error.
    private ModelMessages msgs;


    public SimpleClusterStep() {
        super("Fohjof0Dmvtufsjoh");

        // Runs on every input format change, including when updateModel sets the same format
        // again.
        in.addRecordFormatListener(new IRecordFormatListener() {
            @Override
            public void recordFormatChanged(IRecordFormat oldFormat, IRecordFormat newFormat) {
                int[] inColMap = getInColumnMappings();

                // Any mismatch clears the output format, so later steps see no columns.
                if (inColMap == null) {
                    out.setRecordFormat(null);
                    return;
                }

                // A non-null mapping implies modelIOStepsHelper is set, because
                // getInColumnMappings returns null without it.
                StandardRecordFormat thisOutFmt = new StandardRecordFormat();
                ColumnInfo[] modelOutCols = modelIOStepsHelper.getOutCols();
                for (int i = 0; i < modelOutCols.length; i++) {
                    thisOutFmt.addColumn(new ColumnInfo(modelOutCols[i].getType(), modelOutCols[i].getName(), modelOutCols[i].getAccessMode()));
                }
                thisOutFmt.lock();
                out.setRecordFormat(thisOutFmt);
            }
        });
    }


    // Entry i is the position, within the input format, of model input column i. For example,
    // input columns [b, a] and model columns [a, b] give [1, 0]. Returns null if the helper or
    // input format is missing, if the column counts differ, or if any model column has no equal
    // input column.
    private int[] getInColumnMappings() {

        if (modelIOStepsHelper == null) {
            return null;
        }

        ColumnInfo[] inModelCols = modelIOStepsHelper.getInCols();

        IRecordFormat inFmt = in.getRecordFormat();

        if (inFmt == null) {
            return null;
        }

        ColumnInfo[] inCols = inFmt.getColumns();
        if (inCols.length != inModelCols.length) {
            return null;
        }

        int inColIndeces[] = new int[inCols.length];
        for (int i = 0; i < inModelCols.length; i++) {
            int modelInColIndex = getIndex(inCols, inModelCols[i]);

            if (modelInColIndex == -1) {
                return null;
            }

            inColIndeces[i] = modelInColIndex;
        }

        return inColIndeces;
    }


    // Linear search that returns the first column equal to the one sought, or -1. If two model
    // columns are equal, both map to the same index.
    private int getIndex(ColumnInfo[] inModelCols, ColumnInfo inCol) {
        for (int i = 0; i < inModelCols.length; i++) {
            if (inModelCols[i].equals(inCol)) {
                return i;
            }
        }
        return -1;
    }


    @Override
    protected void validateStep(IValidationContext ctx) {
        super.validateStep(ctx);

        String urlRegistry = getRegistry();
        // The registry URL is checked only when the name resolves to a contributed URL resource.
        if (urlRegistry != null) {
            IUrlResourceSupport urlSupport = (IUrlResourceSupport) ctx.getValidateContext().getModelContext().getContributedSupport(IUrlResourceSupport.class);
            IUrlResource urlResource = null;
            if (urlSupport != null) {
                urlResource = urlSupport.getUrlByName(urlRegistry);
            }

            if (urlResource != null) {
                PathContext propRegistry = new PathContext().addProperty("registry");

                try {
                    URL url = new URL(urlResource.getUrl());
                    if (url.getPort() == -1) {
                        ctx.addMessage(Severity.ERROR, "tasks.simple_cluster.registry.port_required", new Object[]{urlResource.getUrl()}, propRegistry);
                    }
                } catch (MalformedURLException e) {
                    ctx.addMessage(Severity.ERROR, "tasks.simple_cluster.registry.invalid_url", new Object[]{urlResource.getUrl()}, propRegistry);
                }
            }
        }

        // Without a model, the format check below cannot run, so the step reports one error and
        // returns.
        if (configModel == null) {
            ModelMessage msg = new ModelMessage(this, Severity.ERROR, "tasks.simple_cluster.totally_wrong_model", new Object[]{},"/configFileName");
            ctx.getMessages().addMessage(msg);
            if (msgs != null){
                for (ModelMessage m: msgs.getMessages()){
                    msg.getSubMessages().addMessage(m);
                }
            }
            return;
        }

        // The configuration file is checked against the model's file system only after a model
        // exists.
        ConfigurationPackHelper.validate(configFileName, this.getModel().getModelContext().getFileSystem(), ctx);

        int[] inColMap = getInColumnMappings();

        // Reached when the input columns cannot all be matched to the model's input columns, or
        // the counts differ.
        if (inColMap == null) {
            ctx.addMessage(Severity.ERROR, "tasks.simple_cluster.input_formats_not_compatible", new Object[]{},"/configFileName");
            return;
        }
    }

    @Override
    public void onPropertiesChanged() {
        super.onPropertiesChanged();

        IModel model = this.getModel();
        // With no owning model the previous provider, possibly null, is kept.
        if (model != null){
            IModelContext mc = model.getModelContext();
            modelConfProvider = new ModelConfiguratorProvider(mc, null, 0);
        }
        updateModel();
    }

    // The model is rebuilt only when the provider reports that the config file changed; otherwise
    // the current model and helper stay.
    private void updateModel() {
        // With no file name or no provider the model and its helper are cleared. Validation then
        // reports it against /configFileName.
        if(configFileName == null || modelConfProvider == null) {
            configModel = null;
            modelIOStepsHelper = null;
            in.setRecordFormat(in.getRecordFormat());
            return;
        }
        // The name must be set first, because configFileChanged is evaluated for it.
        modelConfProvider.setFileName(configFileName);
        if (modelConfProvider.configFileChanged()) {
            try {
                IModelConfiguratorProvider.CreateModelMessenger msngr = modelConfProvider.createModelAndApplyProperties();
                configModel = msngr.model;

                // The messages are kept even when a fatal result drops the model, so validation
                // can show why.
                msgs = configModel.validate();
                if (configModel != null && msgs.isFatal()) {
                    configModel = null;
                }
            } catch (Exception e) {
                configModel = null;
                // The cause stands in for the messages of the model that could not be built.
                msgs = new ModelMessages();
                msgs.addMessage(new ModelMessage(this, Severity.ERROR, "tasks.simple_cluster.config_file_error", new Object[]{e.getLocalizedMessage()}, "/configFileName"));
            }

            // The helper always follows the model: both are set or both are null.
            if (configModel != null){
                modelIOStepsHelper = new ModelIOStepsHelper(configModel);
            } else {
                modelIOStepsHelper = null;
            }
            // The in endpoint's listener builds the output format from the model, so it runs again
            // for the same input format.
            in.setRecordFormat(in.getRecordFormat());
        }
    }


    // Resolves the queue that feeds the input endpoint and the queue the output endpoint writes
    // to, using the endpoint mappings.
    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        IQueueOutputEndpoint inEp = findOutQueue(in, epm);
        IQueueInputEndpoint outEp = findInQueue(out, epm, true);

        return new TheInstance(inEp, outEp, context);
    }

    public boolean isCompressedChunks() {
        return compressedChunks;
    }

    public void setCompressedChunks(boolean compressChunks) {
        this.compressedChunks = compressChunks;
    }

    private class TheInstance extends ComplexStepBase {
        private final IQueueOutputEndpoint inEp;
        private final IAlgorithmContext context;
        private final IQueueInputEndpoint outEp;

        private final StepRuntimeErrorSupport runtimeErrorReporting;

        public TheInstance(IQueueOutputEndpoint inEp, IQueueInputEndpoint outEp, IAlgorithmContext context) throws UnknownHostException, IOException {
            this.inEp = inEp;
            this.outEp = outEp;
            this.context = context;
            // Handed to ExecNodesConnections so node-side failures go through the process's error
            // handling.
            runtimeErrorReporting = new StepRuntimeErrorSupport(context.getProcessContext().getErrorProcessingSupport());
        }

        @Override
        public void run() throws Exception {
            // Shared with the QueueProcessor; run blocks on it once all input has been handed
            // over.
            Semaphore stopSemaphore = new Semaphore();

            ILogger logger = context.getProcessContext().getLogger().createSubLogger(SimpleClusterStep.this.getId());
            IUrlResourceSupport urlSupport = (IUrlResourceSupport) context.getProcessContext().getModelContext().getContributedSupport(IUrlResourceSupport.class);
            // The registry name is resolved again at run time against the process's URL resources.
            IUrlResource registryUrl = urlSupport.getUrlByName(SimpleClusterStep.this.registry);
            URL url = new URL(registryUrl.getUrl());
            ExecNodesConnections connections = new ExecNodesConnections(url.getHost(), url.getPort(), logger, SimpleClusterStep.this.group, SimpleClusterStep.this.configFileName, context.getProcessContext().getFileSystem(), SimpleClusterStep.this.compressedChunks, runtimeErrorReporting);

            // Computed from the formats as they are at run time; the same mapping drives the
            // output format.
            int[] inColumnMappings = SimpleClusterStep.this.getInColumnMappings();

            RecordCacheQueue recordCacheQueue = new RecordCacheQueue(outEp, SimpleClusterStep.this.in.getRecordFormat(), SimpleClusterStep.this.out.getRecordFormat(), inColumnMappings, connections.size(), SimpleClusterStep.this.chunkSize, logger);
            QueueProcessor queueProcessor = new QueueProcessor(recordCacheQueue, connections, stopSemaphore, logger);
            // The processor runs on its own thread, so reading input overlaps with sending to the
            // nodes.
            new Thread(queueProcessor).start();
            try {
                IRecord[] recs;
                // A null batch marks the end of the input.
                while ((recs = inEp.getBatch()) != null) {
                    queueProcessor.putBatch(recs);
                }
            } finally {
                // Called in finally so the processor learns that input has ended even if reading
                // throws.
                queueProcessor.allRecordsInserted();
            }
            // run returns only after the semaphore is signalled.
            stopSemaphore.P();
        }
    }


    public EndPoint[] getEndpoints() {
        return new EndPoint[]{in, out};
    }


    // Marked required and a server reference, with no authentication allowed.
    @Required
    @Server
    @SupportedAuthentications("none")
    public String getRegistry() {
        return registry;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Required
    public String getGroup() {
        return group;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Required
    public int getChunkSize() {
        return chunkSize;
    }

    // Changing the file name rebuilds the model at once, so the output format and validation
    // follow it.
    @Required
    @FileName
    @DisableProtocol(resource = true)
    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
        updateModel();
    }

    public String getConfigFileName() {
        return configFileName;
    }

}
