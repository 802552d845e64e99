// Stand-in for the host's processing engine. It reads a plan (purity-config XML) with one
// InputStep that declares its columns, one OutputStep that receives those columns, and components
// named by component/properties/@fileName, each read through the given file system. Each run of
// its runner moves the records added to the input step to the output step, column by name.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.elements.CycleInModelDetectedException;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.Model;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.CreateStepException;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.environment.ModelContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.internal.runner.RuntimeModel;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.dqc.tasks.common.usersteps.io.IOStepBase;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProcessorEngine {
    public static final ProcessorEngine INSTANCE = new ProcessorEngine();

    public IModel createModel(File planFile, IFileSystem fs, IDatabaseSupport dbSupport, IContributedSupportRegistry contributed)
            throws InvalidConfigException, InvalidPluginConfigurationException, CreateStepException, CycleInModelDetectedException {
        Element root = read(planFile);
        Model model = new Model(new ModelContext(fs, contributed));
        for (Element props : children(root, "component", "properties")) {
            String name = props.getAttribute("fileName");
            try {
                read(fs.getFile(name));
            } catch (PathException e) {
                throw new InvalidConfigException("Component file '" + name + "' cannot be read: " + e.getMessage());
            }
        }
        List<ColumnDef> columns = new ArrayList<>();
        StandardRecordFormat fmt = new StandardRecordFormat();
        boolean hasInput = false;
        boolean hasOutput = false;
        for (Element step : children(root, "step")) {
            String id = step.getAttribute("id");
            String className = step.getAttribute("className");
            if (className.equals("InputStep") && !hasInput) {
                hasInput = true;
                for (Element col : children(step, "column")) {
                    RuntimeDataType type = typeOf(col.getAttribute("type"));
                    if (type == null) {
                        model.addLoadMessage(new ModelMessage(model, Severity.ERROR, "engine.column.unknown_type",
                                new Object[] {col.getAttribute("type"), col.getAttribute("name")}, "/" + id));
                        continue;
                    }
                    columns.add(new ColumnDef(col.getAttribute("name"), type));
                    fmt.addColumn(new ColumnInfo(type, col.getAttribute("name"), AccessMode.RW));
                }
                model.addStep(new InputStep(id, columns.toArray(new ColumnDef[0]), fmt));
            } else if (className.equals("OutputStep") && !hasOutput) {
                hasOutput = true;
                model.addStep(new OutputStep(id, fmt));
            } else {
                model.addLoadMessage(new ModelMessage(model, Severity.ERROR, "engine.step.unknown_class", new Object[] {className}, "/" + id));
            }
        }
        fmt.lock();
        if (!hasInput) {
            model.addLoadMessage(new ModelMessage(model, Severity.ERROR, "engine.plan.no_input_step", new Object[0], "/"));
        }
        if (!hasOutput) {
            model.addLoadMessage(new ModelMessage(model, Severity.ERROR, "engine.plan.no_output_step", new Object[0], "/"));
        }
        return model;
    }

    private static Element read(File f) throws InvalidConfigException {
        try {
            Element root = XmlDomUtil.createRootElementFromStream(new FileInputStream(f));
            if (!root.getTagName().equals("purity-config")) {
                throw new InvalidConfigException("'" + f + "' is not a plan or component file.");
            }
            return root;
        } catch (IOException e) {
            throw new InvalidConfigException("'" + f + "' cannot be read: " + e.getMessage());
        }
    }

    private static List<Element> children(Element parent, String... names) {
        List<Element> found = new ArrayList<>(Collections.singletonList(parent));
        for (String name : names) {
            List<Element> next = new ArrayList<>();
            for (Element e : found) {
                NodeList nodes = e.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                        next.add((Element) nodes.item(i));
                    }
                }
            }
            found = next;
        }
        return found;
    }

    private static RuntimeDataType typeOf(String name) {
        for (RuntimeDataType t : RuntimeDataType.values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public Runner createRunner(IModel model) throws InvalidLicenseException, StartupFailedException {
        return new Runner(model);
    }

    public static class Runner {
        private final RuntimeModel runtimeModel = new RuntimeModel();
        private final Queue<StepDataRecord> input = new LinkedList<>();
        private final Queue<StepDataRecord> output = new LinkedList<>();
        private final List<ColumnInfo> outColumns = new ArrayList<>();
        private volatile boolean stopped = false;

        Runner(IModel model) throws StartupFailedException {
            for (IStepReference ref : model.getSteps()) {
                IOStepBase step = (IOStepBase) ref.getStep();
                if (step instanceof InputStep) {
                    runtimeModel.addStep(step.getId(), (IRecordCacheInputStep) input::add);
                } else {
                    Collections.addAll(outColumns, step.getEndpoints()[0].getRecordFormat().getColumns());
                    runtimeModel.addStep(step.getId(), new IRecordCacheOutputStep() {
                        public StepDataRecord getDataRecord() {
                            return output.poll();
                        }

                        public void reset() {
                            output.clear();
                        }
                    });
                }
            }
        }

        public RuntimeModel getRuntimeModel() {
            return runtimeModel;
        }

        /** Moves every record added since the last run to the output step. */
        public void run() {
            if (stopped) {
                throw new IllegalStateException("Runner stopped.");
            }
            StepDataRecord in;
            while ((in = input.poll()) != null) {
                StepDataRecord out = new StepDataRecord();
                for (ColumnInfo c : outColumns) {
                    out.setValue(c.getName(), in.getValue(c.getName()));
                }
                output.add(out);
            }
        }

        public void stop() {
            stopped = true;
        }
    }
}
