/*
 * Packs a configuration file and every component file it references, directly or through nested
 * component configurations, into one byte array, and unpacks such an array into a temporary
 * directory. packConfiguration reads the component tree through ConfigFileWithComponents and finds
 * the deepest directory shared by all those files and the working directory. It then writes two
 * serialized strings followed by a zip archive whose entries keep their folders relative to that
 * shared directory. unpackConfiguration reads the two strings in the same order before extracting
 * the zip, so both sides must keep this layout.
 */
package com.garnolor.simplecluster.model;

import com.garnolor.dqc.commons.io.ZipArchive;
import com.garnolor.dqc.commons.util.SerializationUtils;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.xpath.IXPathExpression;
import com.garnolor.dqc.commons.util.xml.xpath.XPath;
import com.garnolor.dqc.model.internal.modelimpl.PlanFileFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.RelativeFileSystem;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationPackHelper {

	public static byte[] packConfiguration(IFileSystem fs, String fileName) {
		try {
			ConfigFileWithComponents confFileComps = new ConfigFileWithComponents(fileName, fs);
			
			// The canonical working directory joins the component files when finding the shared
			// root, so that it can be recreated under the unpack directory.
			File rootDir = fs.getFile(".").getCanonicalFile();
			
			// Must run before getAllComponentFiles, which only walks components already read.
			confFileComps.readComponents();
			
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ZipArchive zipArchive = new ZipArchive(os);
			

			Collection<File> allComponentFiles = confFileComps.getAllComponentFiles();
			Collection<File> allComponentFilesAndRootDir = new ArrayList<File>(allComponentFiles);
			allComponentFilesAndRootDir.add(rootDir);
			// For files the parent folder counts, for the working directory the directory itself;
			// null means no common ancestor, for example files on different drive roots.
			File greatestSharedRootDir = greatestSharedParent(allComponentFilesAndRootDir);
			if (greatestSharedRootDir == null)
				throw new IllegalStateException("The used component files and current working dir don't have common root.");
				
			// For example, shared root /p and working dir /p/run give "run"; the result is "" when
			// they are the same.
			String workingDirRelativeToSharedRootDir = getRest(greatestSharedRootDir, rootDir);
			
			
			// First string: the config file's path relative to the working directory, computed
			// from both paths taken relative to the shared root, e.g. ..\conf\main.xml when the
			// config sits in a sibling folder. Second string: where the working directory lies
			// under the shared root.
			SerializationUtils.serializeString(getRelativePath(greatestSharedRootDir.getPath(), rootDir.getPath(), fs.getFile(fileName).getCanonicalPath()), os);
			SerializationUtils.serializeString(workingDirRelativeToSharedRootDir, os);
			
			for (File cf : allComponentFiles) {
				InputStream is = new FileInputStream(cf);
				
				// Entry folder relative to the shared root, "" for files directly in it; the entry
				// keeps the file's own name.
				String path = getPath(cf, greatestSharedRootDir);
				
				if (path == null)
					throw new IllegalStateException("Could not send the configuration files to exectution node.");
				
				zipArchive.add(is, cf.getName(), path);
				
				is.close();
			}
			
			zipArchive.close();
			
			return os.toByteArray();
		} catch (Exception e) {
			// Any failure, including a missing component file, reaches callers as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the relative path of <code>fileCan</code> relative to given <code>dirCan</code>
	 */

	private static String getRelativePath(String rootDirCan, String dirCan, String fileCan) throws IOException {
		// Both paths are first cut down to their part below rootDirCan, so the comparison runs on
		// short relative element lists.
		String dirRelCan = getRestCan(rootDirCan, dirCan);
		String fileRelCan = getRestCan(rootDirCan, fileCan);
		
		// A directory equal to the root needs no ".." steps.
		if ("".equals(dirRelCan))
			return fileRelCan;
		
		char separatorChar = File.separatorChar;
		
		String[] dirRelCanArr = StringUtil.split(dirRelCan, separatorChar);
		String[] fileRelCanArr = StringUtil.split(fileRelCan, separatorChar);
		
		int sharedPathElementsCount = 0;
		// Counts the leading elements both paths share, stopping at the shorter list's length.
		// With a backslash separator, root d:\a, dir d:\a\bat and file d:\a\bin\a.txt give [bat]
		// and [bin, a.txt], sharing 0.
		while (dirRelCanArr[sharedPathElementsCount].equals(fileRelCanArr[sharedPathElementsCount])) {
			sharedPathElementsCount++;
			if (sharedPathElementsCount >= Math.min(dirRelCanArr.length, fileRelCanArr.length))
				break;
		}
	
		StringBuilder relPath = new StringBuilder();
		
		// One ".." per unshared directory element, each followed by a separator, so the file part
		// needs none in front. The example above yields ..\bin\a.txt; with dir d:\a\bin one
		// element is shared and the result is a.txt.
		for (int i = 0; i < dirRelCanArr.length - sharedPathElementsCount; i++) {
			relPath.append("..").append(separatorChar);
		}
		
		for (int i = 0; i < (fileRelCanArr.length - sharedPathElementsCount); i++) {
			if (i != 0)
				relPath.append(separatorChar);
			relPath.append(fileRelCanArr[i + sharedPathElementsCount]);
		}
			
		return relPath.toString();
	}
	
	private static String getRestCan(String dirCan, String fileCan) throws IOException {
		if (dirCan.equals(fileCan))
			return "";
		// fileCan must start with dirCan plus one separator, which the +1 skips. For example,
		// "d:\a" and "d:\a\bin\a.txt" give "bin\a.txt". A root such as "/" ends with its separator.
		return fileCan.substring(dirCan.endsWith(File.separator) ? dirCan.length() : dirCan.length()+1);
	}
	
	/**
	 * Returns the part of <code>file</code>'s path that remains after taking off <code>dir</code>'s path
	 */
	private static String getRest(File dir, File file) throws IOException {
		// Both paths are made absolute and canonical so that "." or ".." segments and links do not
		// stop the prefix from matching.
		String dirCan = dir.getAbsoluteFile().getCanonicalPath();
		String fileCan = file.getAbsoluteFile().getCanonicalPath();
		return getRestCan(dirCan, fileCan);
	}
	
	
	/**
	 * Find the greatest parent ot all given files or directories (i.e. their folders if they are files)
	 */
	private static File greatestSharedParent(Collection<File> files) throws IOException {
		File greatestSharedParent = null;
		// Folds the collection pairwise into one shared parent; an empty collection returns null.
		for (File f : files) {
			File canAbsParentPath;
			
			// Anything that is not an existing regular file, including a missing path, is treated
			// as a directory and kept whole.
			if (f.isFile()) {
				canAbsParentPath = f.getAbsoluteFile().getParentFile().getCanonicalFile();
			} else
				canAbsParentPath = f.getAbsoluteFile().getCanonicalFile();
				
			
			// The first entry seeds the result.
			if (greatestSharedParent == null) {
				greatestSharedParent = canAbsParentPath;
				continue;
			}
			
			greatestSharedParent = getSharedParent(greatestSharedParent, canAbsParentPath);
		}
		return greatestSharedParent;
	}
	
	/**
	 * Returns the greatest parent of both files. For example:
	 * <li>getSharedParent("a/b/c.txt" , "a/b/x.txt") return "a/b/"
	 * <li>getSharedParent("a/b/c/a.txt" , "a/b/d/.txt") return "a/b/"
	 * <li>getSharedParent("a/b/x.txt" , "c/b/y.txt") return null
	 */
	private static File getSharedParent(File first, File second) {
		// Ancestor chains run root first, so equal leading entries are exactly the shared
		// ancestors.
		File[] path1 = getPath(first);
		File[] path2 = getPath(second);
		
		int leastPathCount = Math.min(path1.length, path2.length);
		
		int sharedCount = 0;
		
		for (int i = 0; i < leastPathCount; i++) {
			if (path1[i].equals(path2[i]))
				sharedCount++;
			else
				break;
		}
		
		// No shared root element, e.g. two different drive roots, means no common parent.
		if (sharedCount == 0)
			return null;
		
		File sharedParent = path1[0];
		
		// Rebuilds the shared ancestor by appending names to the root element of the first chain.
		for (int i = 1; i < sharedCount; i++) {
			sharedParent = new File(sharedParent, path1[i].getName());
		}
		
		return sharedParent;
	}
	
	private static File[] getPath(File file) {
		File parent = file;
		List<File> path = new ArrayList<File>();
		// Inserting each ancestor at index 0 orders the array root first: /x/y gives [/, /x,
		// /x/y].
		do {
			path.add(0, parent);
		} while ((parent = parent.getParentFile()) != null);
		
		return path.toArray(new File[path.size()]);		
	}
	
	/**
	 * Get path of the configuration file's folder starting from the specified root folder
	 * @return null if cannot return the valid path 
	 */
	private static String getPath(File cf, File rootDir) throws IOException {
		// rootDir comes canonical from greatestSharedParent, so it is compared against the
		// canonical folder.
		File dirCf = cf.getAbsoluteFile().getParentFile().getCanonicalFile();
		if (dirCf.equals(rootDir)) {
			return "";
		}
		String cfPath = dirCf.getPath();
		String rootDirPath = rootDir.getPath();
		// Null makes packConfiguration stop, since the folder is not under rootDir.
		if (!cfPath.startsWith(rootDirPath))
			return null;
		// Root /p and folder /p/conf/sub give conf/sub; a root such as / already ends with the
		// separator, so nothing extra is skipped.
		return cfPath.substring(rootDirPath.endsWith(File.separator) ? rootDirPath.length() : rootDirPath.length()+1);
	}

	
	/**
	 * Runs the same component discovery as packConfiguration but reports problems to ctx instead
	 * of throwing.
	 */
	public static void validate(String configFileName, IFileSystem fs, IValidationContext ctx) {
		try {
			ConfigFileWithComponents confFileComps = new ConfigFileWithComponents(configFileName, fs);
			confFileComps.readComponents();
			
			Collection<File> allComponentFiles = confFileComps.getAllComponentFiles();
			// Unlike packConfiguration, the working directory is not part of the shared-root check
			// here.
			File greatestSharedRootDir = greatestSharedParent(allComponentFiles);
			if (greatestSharedRootDir == null) {
				ctx.addMessage(Severity.ERROR, "tasks.simple_cluster.wrong_component_path", new Object[0], "/");
			}
			
		} catch (Exception e) {
			// Any failure, such as unreadable XML or a missing component file, becomes one error
			// message carrying the exception's localized text.
			ctx.addMessage(Severity.ERROR, "tasks.simple_cluster.config_file_error", new String[]{e.getLocalizedMessage()}, "/");
		}
	}
	
	/**
	 * Simple messenger class for unpacking component files, working dir
	 *
	 */
	public static class UnpackMessenger{
		/**
		 * Working directory recreated under unpackRootDir.
		 */
		private final File workingDir; 
		private final File configFile;
		/**
		 * Temporary directory the archive was extracted into.
		 */
		private final File unpackRootDir;
		private final IFileSystem fs;

		public UnpackMessenger(String configFileName, File workingDir, File unpackRootDir, IFileSystem parentFs) throws PathException {
			// Config file names resolve against the unpacked working directory, matching the
			// relative path packConfiguration stored.
			fs = new RelativeFileSystem(parentFs, workingDir);
			configFile = fs.getFile(configFileName);
			this.workingDir = workingDir;
			this.unpackRootDir = unpackRootDir;
		}

		public File getWorkingDir() {
			return workingDir;
		}

		public File getConfigFile() {
			return configFile;
		}

		public File getUnpackRootDir() {
			return unpackRootDir;
		}

		public IFileSystem getFs() {
			return fs;
		}
		
	}
	
	public static UnpackMessenger unpackConfiguration(IFileSystem fs, byte[] data) {
		try {
			// The unique temp file name is reused as a directory by deleting the file and creating
			// a directory in its place.
			File tmpFile = fs.createTempFile();
			tmpFile.delete();
			tmpFile.mkdir();
			
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			// Read in the order packConfiguration wrote them: config path relative to the working
			// dir, then working dir relative to the shared root.
			String fileName = SerializationUtils.deserializeString(is, false);
			String workingDir = SerializationUtils.deserializeString(is, false);
			
			File workingDirFile = new File(tmpFile, workingDir);
			// The working dir taken from the data must resolve inside the unpack directory; a
			// value such as ../.. fails here with an IOException before anything is extracted.
			checkInsideDir(tmpFile, workingDirFile);
			
			// The archive is read from the same stream, right after the two strings.
			ZipArchive zipArchive = new ZipArchive(is);
			zipArchive.extractAll(tmpFile);
			UnpackMessenger messenger = new UnpackMessenger(fileName, workingDirFile, tmpFile, fs);
			// The config path is checked only once the messenger has resolved it against the
			// working directory.
			checkInsideDir(tmpFile, messenger.getConfigFile());
			return messenger;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (PathException e) {
			throw new RuntimeException(e);
		}
	}

	
	private static void checkInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getAbsoluteFile().getCanonicalPath();
		String filePath = file.getAbsoluteFile().getCanonicalPath();
		// Comparing against the base plus a separator keeps a sibling such as /tmp/ab from passing
		// for base /tmp/a; the base itself is also accepted.
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
			throw new IOException("Path '" + file.getPath() + "' is outside of the unpack directory.");
	}

	/**
	 * One node of the component tree: a configuration file plus the configurations it references,
	 * each resolved through its own file system.
	 */
	private static class ConfigFileWithComponents {
		private final File configFile;
		/**
		 * No equals override, so the set keeps one entry per reference even when two references
		 * name the same file; files are merged only in getAllComponentFiles.
		 */
		private final Set<ConfigFileWithComponents> components = new HashSet<ConfigFileWithComponents>();
		private final IFileSystem fs;
		public ConfigFileWithComponents(String configFileName, IFileSystem fs) throws PathException {
			this.fs = fs;
			configFile = fs.getFile(configFileName);
		}
		
		@SuppressWarnings("rawtypes")
		public void readComponents() throws Exception {
			FileInputStream is = new FileInputStream(configFile);
			Element el = XmlDomUtil.createRootElementFromStream(is);
			is.close();
			XPath xpath = new XPath();
			// Each component's properties element names its configuration file in a fileName
			// attribute.
			IXPathExpression expr = xpath.compile("/purity-config/component/properties/@fileName");
			
			List foundCompFileNameNodes = expr.evaluateList(el);
			
			// A configuration without components is a leaf.
			if (foundCompFileNameNodes == null || foundCompFileNameNodes.size() == 0)
				return;
				
			for (Object o : foundCompFileNameNodes) {
				Node n = (Node) o;
				String configFileName = n.getNodeValue();
				
				File componentFile = fs.getFile(configFileName);
				
				// Opens and parses the component file now, so a missing or invalid component fails
				// here.
				String componentId = getComponentId(componentFile);
				
				File folder = componentFile.getAbsoluteFile().getParentFile();
				// Each child gets a file system based on its own folder and, when it has a
				// component-id, a path variable for that folder, e.g. id x gives x_dir.
				PlanFileFileSystem pfs = new PlanFileFileSystem(fs, folder);
				if (componentId != null)
					pfs.addPathVariable(componentId + "_dir", folder);
				components.add(new ConfigFileWithComponents(configFileName, pfs));
			}
			
			// Children are read only after this level's references are collected, descending depth
			// first.
			for (ConfigFileWithComponents c : components) {
				c.readComponents();
			}
		}
		
		
		private static String getComponentId(File configFile) throws Exception {
			FileInputStream is = new FileInputStream(configFile);
			Element el = XmlDomUtil.createRootElementFromStream(is);
			is.close();
			XPath xpath = new XPath();
			IXPathExpression expr = xpath.compile("/purity-config/component-id");
			// readComponents adds the path variable only when this result is not null.
			return expr.evaluateSingleAsString(el);
		}


		/**
		 * One missing file fails the whole collection.
		 */
		private void getAllComponentFiles(Set<File> componentFiles) throws FileNotFoundException {
			if (!configFile.exists()) {
				throw new FileNotFoundException();
			}
			// The Set<File> merges files reached through several references; this node's own file
			// is included, so the root configuration is packed too.
			componentFiles.add(configFile);
			for (ConfigFileWithComponents cf : components) {
				cf.getAllComponentFiles(componentFiles);
			}
		}
		
		public Collection<File> getAllComponentFiles() throws FileNotFoundException {
			Set<File> allComponentFiles = new HashSet<File>();
			getAllComponentFiles(allComponentFiles);
			return allComponentFiles;
		}

	}
	
	/**
	 * Prints sample results to standard error; with a backslash separator the three
	 * getRelativePath calls print ..\bin\a.txt, a.txt and a.txt.
	 */
	public static void main(String[] args) throws Exception {
		Collection<File> files = new ArrayList<File>();
		files.add(new File("d:\\tmp\\a\\b\\a.txt"));
		files.add(new File("d:\\tmp\\a\\a.txt"));
		files.add(new File("d:\\tmp\\a.txt"));
		File gsp = greatestSharedParent(files);
		System.err.println(gsp);
		System.err.println(getRest(gsp, files.iterator().next()));
		String rootDir;
		String dir;
		String file;
		
		rootDir = "d:\\a";
		dir = "d:\\a\\bat";
		file = "d:\\a\\bin\\a.txt";
		System.err.println(getRelativePath(rootDir, dir, file));
		
		rootDir = "d:\\a";
		dir = "d:\\a\\bin";
		file = "d:\\a\\bin\\a.txt";
		System.err.println(getRelativePath(rootDir, dir, file));
		
		rootDir = "d:\\a";
		dir = "d:\\a";
		file = "d:\\a\\a.txt";
		System.err.println(getRelativePath(rootDir, dir, file));
		
	}
}
