/*
 * Packs a plan with packConfiguration and unpacks the bytes into a node-side LocalFileSystem with
 * unpackConfiguration, then checks the paths the UnpackMessenger reports. Files must sit at the
 * same relative places below the unpack root, including a component file reached through "..". A
 * plan named by a path below the file system root must keep that path. A hand-built pack whose
 * working folder lies above the unpack root must be refused.
 */
package com.garnolor.simplecluster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.dqc.commons.io.ZipArchive;
import com.garnolor.dqc.commons.util.SerializationUtils;
import com.garnolor.dqc.resources.local.LocalFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationPackHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A node's file system whose temporary files stay in the test's folder. */
    private LocalFileSystem nodeFs() throws Exception {
        // Overriding createTempFile keeps the unpacked data's temporary files inside the test
        // folder, so TemporaryFolder deletes them after each test.
        return new LocalFileSystem(tmp.newFolder()) {
            @Override
            public File createTempFile() throws java.io.IOException {
                return File.createTempFile("unpack", null, tmp.getRoot());
            }
        };
    }

    @Test
    public void unpackedFilesKeepTheirPlacesBelowTheSharedRoot() throws Exception {
        File root = tmp.newFolder("root");
        File plans = new File(root, "plans");
        File comps = new File(root, "components");
        plans.mkdir();
        comps.mkdir();
        // The plan reaches its component through "../components", one level above its own folder.
        // Unpacking must therefore recreate both folders under one root for that reference to
        // resolve.
        Files.writeString(new File(plans, "plan.xml").toPath(), "<purity-config><component><properties fileName=\"../components/c.xml\"/></component></purity-config>");
        Files.writeString(new File(comps, "c.xml").toPath(), "<purity-config><component-id>c</component-id></purity-config>");

        byte[] pack = ConfigurationPackHelper.packConfiguration(new LocalFileSystem(plans), "plan.xml");
        ConfigurationPackHelper.UnpackMessenger m = ConfigurationPackHelper.unpackConfiguration(nodeFs(), pack);

        File unpackRoot = m.getUnpackRootDir();
        // The working folder is the unpacked "plans" folder. getCanonicalFile resolves links and
        // ".." before names are compared.
        assertEquals("plans", m.getWorkingDir().getCanonicalFile().getName());
        assertEquals(new File(unpackRoot, "plans/plan.xml").getCanonicalFile(), m.getConfigFile().getCanonicalFile());
        assertEquals(Files.readString(new File(plans, "plan.xml").toPath()), Files.readString(m.getConfigFile().toPath()));
        assertEquals(Files.readString(new File(comps, "c.xml").toPath()), Files.readString(new File(unpackRoot, "components/c.xml").toPath()));
    }

    @Test
    public void planBelowAWorkingDirAtTheFileSystemRootKeepsItsPath() throws Exception {
        File plan = new File(tmp.newFolder("plans").getCanonicalFile(), "plan.xml");
        Files.writeString(plan.toPath(), "<purity-config/>");
        // Dropping the leading "/" makes the absolute path relative to the file system root. For
        // example, "/x/plans/plan.xml" becomes "x/plans/plan.xml".
        String planName = plan.getPath().substring(1);

        // With "/" as the working folder, the plan's path is kept in full below the unpack root.
        byte[] pack = ConfigurationPackHelper.packConfiguration(new LocalFileSystem(new File("/")), planName);
        ConfigurationPackHelper.UnpackMessenger m = ConfigurationPackHelper.unpackConfiguration(nodeFs(), pack);

        File unpacked = new File(m.getUnpackRootDir(), planName);
        assertEquals("<purity-config/>", Files.readString(unpacked.toPath()));
        assertEquals(unpacked.getCanonicalFile(), m.getConfigFile().getCanonicalFile());
    }

    @Test
    public void packWhoseWorkingDirPointsOutsideIsRefused() throws Exception {
        // Builds a pack by hand: the plan name and then the working folder, each as a serialized
        // string, followed by a zip holding the plan.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        SerializationUtils.serializeString("plan.xml", os);
        // "../outside" places the working folder one level above the unpack root.
        SerializationUtils.serializeString("../outside", os);
        ZipArchive zip = new ZipArchive(os);
        zip.add(new java.io.ByteArrayInputStream("<purity-config/>".getBytes()), "plan.xml", "");
        zip.close();
        try {
            ConfigurationPackHelper.unpackConfiguration(nodeFs(), os.toByteArray());
            fail("pack accepted");
        } catch (RuntimeException e) {
            // The refusal is recognised by its message text, so rewording that message breaks this
            // test.
            assertTrue(e.getMessage(), e.getMessage().contains("outside of the unpack directory"));
        }
    }
}
