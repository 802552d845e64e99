// Stand-in for the host engine running a plan with SimpleClusterStep: creates the step, puts it in
// a model whose context holds a file system and the registry's URL resource, sets its properties,
// sets the "in" record format from the input file's header (name:type,...), validates and prints
// the messages (and stops on an error), runs the step on the input file's rows and prints the rows
// that it emits.
package com.garnolor.dqc.launcher;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.dqc.io.parse.SchemaType;
import com.garnolor.dqc.model.elements.Model;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.RecordQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.ModelContext;
import com.garnolor.dqc.model.environment.contribution.UrlResourceSupport;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.LocalFileSystem;
import com.garnolor.simplecluster.step.SimpleClusterStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class StepRunner {

    /** What a run printed and emitted. */
    public static class Result {
        public String messages = "";
        public boolean fatal;
        public final List<String> runtimeErrors = Collections.synchronizedList(new ArrayList<>());
        public Exception failure;
        public String[] columns;
        public final List<String[]> rows = new ArrayList<>();
    }

    public static Result run(Properties settings, final PrintStream out) throws Exception {
        final Result result = new Result();
        final IFileSystem fs = new LocalFileSystem(new File(settings.getProperty("workDir", ".")));
        final IModelContext modelContext = new ModelContext(fs,
                new UrlResourceSupport(Collections.singletonMap("registry", settings.getProperty("registryUrl"))));
        Model model = new Model(modelContext);
        SimpleClusterStep step = new SimpleClusterStep();
        step.setId("simpleCluster");
        model.addStep(step);
        step.setRegistry("registry");
        step.setGroup(settings.getProperty("group"));
        step.setChunkSize(Integer.parseInt(settings.getProperty("chunkSize", "10000")));
        step.setConfigFileName(settings.getProperty("configFileName"));
        step.setCompressedChunks(Boolean.parseBoolean(settings.getProperty("compressedChunks", "false")));
        step.onPropertiesChanged();

        CSVLineProvider input = new CSVLineProvider(1 << 20, "\n", ",", "\"", "\\");
        try (InputStream is = new FileInputStream(settings.getProperty("input"))) {
            input.open(is, "UTF-8", false);
            StandardRecordFormat inFmt = new StandardRecordFormat();
            List<SchemaType> types = new ArrayList<>();
            for (String col : input.readLine().getData()) {
                String[] nameType = col.split(":");
                RuntimeDataType type = RuntimeDataType.valueOf(nameType[1].trim().toUpperCase());
                inFmt.addColumn(new ColumnInfo(type, nameType[0].trim(), AccessMode.RW));
                types.add(SchemaType.getSchemaType(type));
            }
            inFmt.lock();
            EndPoint in = step.getEndpoints()[0];
            in.setRecordFormat(inFmt);

            ModelMessages msgs = model.validate();
            StringWriter text = new StringWriter();
            msgs.printMessages(PluginConfiguration.getInstance().getMessageResources(), text, text);
            result.messages = text.toString();
            result.fatal = msgs.isFatal();
            out.print(result.messages);
            if (result.fatal) {
                out.println("Stopped: the step is not valid.");
                return result;
            }

            RecordQueue inQueue = new RecordQueue();
            ParsedLine line;
            while ((line = input.readLine()) != null) {
                IRecord r = inFmt.createNewRecord();
                for (int i = 0; i < types.size(); i++) {
                    r.setValue(i, types.get(i).createInstance(line.getData()[i]));
                }
                inQueue.putBatch(new IRecord[] {r});
            }
            inQueue.close();
            RecordQueue outQueue = new RecordQueue();
            EndPointMapping[] mappings = {new EndPointMapping(in, inQueue), new EndPointMapping(step.getEndpoints()[1], outQueue)};
            final StderrLogger logger = new StderrLogger("step");
            final IProcessContext process = new IProcessContext() {
                public com.garnolor.dqc.model.environment.error.IErrorProcessingSupport getErrorProcessingSupport() {
                    return (severity, source, text) -> {
                        result.runtimeErrors.add(text);
                        out.println(severity + ": " + text);
                    };
                }

                public com.garnolor.dqc.commons.logging.loggers.ILogger getLogger() {
                    return logger;
                }

                public IModelContext getModelContext() {
                    return modelContext;
                }

                public IFileSystem getFileSystem() {
                    return fs;
                }
            };
            try {
                step.createComplexStep(mappings, () -> process).run();
            } catch (Exception e) {
                result.failure = e;
                out.println("Step failed: " + e);
                return result;
            }
            printRows(step.getEndpoints()[1].getRecordFormat(), outQueue, result, out);
        }
        return result;
    }

    private static void printRows(IRecordFormat fmt, RecordQueue queue, Result result, PrintStream out) throws Exception {
        ColumnInfo[] cols = fmt.getColumns();
        result.columns = new String[cols.length];
        Binding[] bindings = new Binding[cols.length];
        SchemaType[] types = new SchemaType[cols.length];
        for (int i = 0; i < cols.length; i++) {
            result.columns[i] = cols[i].getName();
            bindings[i] = fmt.createBinding(cols[i].getName(), AccessMode.READ);
            types[i] = SchemaType.getSchemaType(cols[i].getType());
        }
        out.println(String.join(",", result.columns));
        IRecord[] batch;
        while ((batch = queue.getBatch()) != null) {
            for (IRecord r : batch) {
                String[] row = new String[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    row[i] = types[i].serializeToString(bindings[i].get(r));
                }
                result.rows.add(row);
                out.println(String.join(",", row));
            }
        }
        out.println(result.rows.size() + " rows.");
    }

    /** Usage: StepRunner step.properties */
    public static void main(String[] args) throws Exception {
        Result r = run(ServerLauncher.load(args[0]), System.out);
        System.exit(r.fatal || r.failure != null ? 1 : 0);
    }
}
