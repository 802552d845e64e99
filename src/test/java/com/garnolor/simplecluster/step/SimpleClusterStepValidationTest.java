/*
 * Checks the settings validation that StepRunner performs for a simple cluster step. Each of these
 * is reported as an ERROR message and leaves the run fatal with no rows: a registry URL without a
 * port or without a scheme, a missing plan, a plan with an unknown column type and no output step,
 * and input columns that differ from the plan's. Two further tests call SimpleClusterStep and
 * ConfigurationPackHelper directly. One shows that changing the plan rebuilds the output
 * endpoint's columns; the other shows that a missing component file is reported under its own
 * message key.
 */
package com.garnolor.simplecluster.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnolor.dqc.launcher.StepRunner;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.Model;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.environment.ModelContext;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.resources.local.LocalFileSystem;
import com.garnolor.simplecluster.ClusterFixture;
import com.garnolor.simplecluster.model.ConfigurationPackHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Validation as the step runner does it; every case stops the run before it starts. */
public class SimpleClusterStepValidationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Properties settings() {
        // No registry is started on port 7100 by this class. The tests below look only at
        // messages, the fatal flag and the rows.
        return ClusterFixture.stepSettings(7100, "stubs/sample/input.csv");
    }

    private static String refused(Properties settings) throws Exception {
        StepRunner.Result r = SimpleClusterStepRunTest.run(settings);
        // The messages serve as the assertion text, so a failure shows what was reported.
        assertTrue(r.messages, r.fatal);
        assertTrue(r.rows.isEmpty());
        return r.messages;
    }

    @Test
    public void validSettingsGiveNoMessages() throws Exception {
        StepRunner.Result r = SimpleClusterStepRunTest.run(settings());
        // Only the message text is checked, not whether the run itself succeeds.
        assertEquals("", r.messages);
    }

    @Test
    public void registryUrlWithoutPortOrMalformedIsRefused() throws Exception {
        Properties p = settings();
        p.setProperty("registryUrl", "http://localhost");
        // Each message has the form "ERROR <path>: <text>" and ends with a newline.
        assertEquals("ERROR /registry: The registry URL 'http://localhost' must name a port.\n", refused(p));
        p.setProperty("registryUrl", "localhost:7100");
        // Without a scheme the text does not parse as a URL at all, which gives a different
        // message from the missing port.
        assertEquals("ERROR /registry: The registry URL 'localhost:7100' is not a valid URL.\n", refused(p));
    }

    @Test
    public void missingOrBrokenPlanIsRefusedWithThePlansOwnMessages() throws Exception {
        Properties p = settings();
        p.setProperty("configFileName", "missing.xml");
        // The absolute path appears twice in the expected text: once in the plan's own message and
        // once in the underlying file error.
        File missing = new File("stubs/sample/plans/missing.xml").getAbsoluteFile();
        // Problems found in the plan are nested under a single configFileName error, indented by
        // four spaces.
        assertEquals("ERROR /configFileName: The plan given by the configuration file cannot be used.\n"
                + "    ERROR /configFileName: The plan or one of its component files cannot be read: '" + missing
                + "' cannot be read: " + missing + " (No such file or directory)\n", refused(p));

        File plans = tmp.newFolder();
        Files.writeString(new File(plans, "plan.xml").toPath(),
                "<purity-config><step id=\"in\" className=\"InputStep\"><column name=\"id\" type=\"decimal\"/></step></purity-config>");
        p.setProperty("workDir", plans.getPath());
        p.setProperty("configFileName", "plan.xml");
        // Both plan problems are listed: the unknown type under the step's id and the missing
        // output step under the root path "/". Validation therefore reports every problem instead
        // of stopping at the first.
        assertEquals("ERROR /configFileName: The plan given by the configuration file cannot be used.\n"
                + "    ERROR /in: Unknown column type 'decimal' of column 'id'.\n"
                + "    ERROR /: The plan has no output step.\n", refused(p));
    }

    @Test
    public void inputColumnsThatDoNotMatchThePlanAreRefused() throws Exception {
        File input = tmp.newFile("input.csv");
        // id is declared as a string here, while the sample plan expects an integer, so the
        // columns do not match.
        Files.writeString(input.toPath(), "id:string,name:string,score:float\n\"1\",\"a\",1.0\n");
        Properties p = settings();
        p.setProperty("input", input.getPath());
        assertEquals("ERROR /configFileName: The input columns do not match the input columns of the plan.\n", refused(p));
    }

    @Test
    public void choosingAnotherPlanGivesTheOutEndpointThatPlansColumns() throws Exception {
        File plans = tmp.newFolder();
        // Two plans with the same columns in opposite order. Each also has an output step, so both
        // plans are valid.
        String step = "<step id=\"in\" className=\"InputStep\"><column name=\"%s\" type=\"string\"/><column name=\"%s\" type=\"string\"/></step>";
        Files.writeString(new File(plans, "a.xml").toPath(), "<purity-config>" + String.format(step, "id", "name") + "<step id=\"out\" className=\"OutputStep\"/></purity-config>");
        Files.writeString(new File(plans, "b.xml").toPath(), "<purity-config>" + String.format(step, "name", "id") + "<step id=\"out\" className=\"OutputStep\"/></purity-config>");
        SimpleClusterStep sc = new SimpleClusterStep();
        // Adding the step to a Model gives it a context whose file system is the plans folder,
        // where it finds a.xml and b.xml.
        new Model(new ModelContext(new LocalFileSystem(plans), null)).addStep(sc);
        sc.setConfigFileName("a.xml");
        sc.onPropertiesChanged();
        StandardRecordFormat in = new StandardRecordFormat();
        in.addColumn(new ColumnInfo(RuntimeDataType.STRING, "id", AccessMode.RW));
        in.addColumn(new ColumnInfo(RuntimeDataType.STRING, "name", AccessMode.RW));
        in.lock();
        // Endpoint 0 receives the input format; endpoint 1 is read below as the output.
        sc.getEndpoints()[0].setRecordFormat(in);

        sc.setConfigFileName("b.xml");
        // Switching to b.xml with the input unchanged must rebuild the output columns from b.xml,
        // so "name" now comes first.
        sc.onPropertiesChanged();
        ColumnInfo[] out = sc.getEndpoints()[1].getRecordFormat().getColumns();
        assertEquals("name", out[0].getName());
        assertEquals("id", out[1].getName());
    }

    @Test
    public void planNamingAMissingComponentIsAConfigFileError() throws Exception {
        File plans = tmp.newFolder();
        Files.writeString(new File(plans, "plan.xml").toPath(),
                "<purity-config><component><properties fileName=\"gone.xml\"/></component></purity-config>");
        LocalFileSystem fs = new LocalFileSystem(plans);
        ModelMessages msgs = new ModelMessages();
        // Calling validate directly collects its messages in msgs without going through the step
        // runner.
        ConfigurationPackHelper.validate("plan.xml", fs, new ValidationContext(new Model(new ModelContext(fs, null)), msgs, null));
        assertEquals(1, msgs.getMessages().size());
        // The message is matched by its key, not its text, so rewording it does not affect this
        // test.
        assertEquals("tasks.simple_cluster.config_file_error", msgs.getMessages().get(0).getKey());
    }
}
