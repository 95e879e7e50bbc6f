/*
 * Tests DefaultUtil, the NixUtil that needs no native library, on a folder holding a ten-byte
 * file, a subfolder, a relative link to the file and a named pipe. Its listing is compared entry
 * by entry with the native NixUtil's, so the test needs both, and setUp needs mkfifo on the path.
 */
package com.ixdaria.ani.util.nix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DefaultUtil defaultUtil = new DefaultUtil();
	private String sDir, sFile;

	@Before
	public void setUp() throws Exception {
		sDir = tmp.getRoot().getPath();
		sFile = sDir + "/file.txt";
		Files.write(Paths.get(sFile), "0123456789".getBytes("US-ASCII"));
		tmp.newFolder("sub");
		// The target is relative, so getCanonicalPath of the listed link gives "file.txt" in both
		// listings.
		Files.createSymbolicLink(Paths.get(sDir, "link"), Paths.get("file.txt"));
		assertTrue(new ProcessBuilder("mkfifo", sDir + "/pipe").start().waitFor() == 0);
	}

	@Test
	public void pathBackupable() {
		for (String sName : new String[] { "file.txt", "sub", "link", "pipe" }) {
			assertTrue(sName, defaultUtil.isPathBackupable(sDir + "/" + sName));
		}
		assertFalse(defaultUtil.isPathBackupable(sDir + "/missing"));
	}

	@Test
	public void readThroughHandle() throws Exception {
		NixFileHandle handle = defaultUtil.openFile(sFile);
		byte[] bData = new byte[16];
		// Skipping 6 of the 10 bytes leaves 4 for the 16-byte read, "6789", and the next read
		// gives -1 at the end.
		assertEquals(6, defaultUtil.skip(handle, 6));
		assertEquals(4, defaultUtil.read(handle, bData, 0, 16));
		assertEquals("6789", new String(bData, 0, 4, "US-ASCII"));
		assertEquals(-1, defaultUtil.read(handle, bData, 0, 16));
		defaultUtil.closeFile(handle);
	}

	private static Map<String, String> describe(NixFileList list) {
		// Keyed by name in a TreeMap, so the two listings compare regardless of order; the mode is
		// written in octal.
		Map<String, String> entries = new TreeMap<String, String>();
		for (NixFileList.NixFile file : list) {
			entries.put(file.getName(), file.getParent() + " " + Integer.toOctalString(file.getMode()) + " " + file.isDirectory() + " " + file.isLink() + " "
					+ file.length() + " " + file.getCanonicalPath());
		}
		return entries;
	}

	@Test
	public void listFilesAsTheNativeDoes() throws Exception {
		Map<String, String> entries = describe(defaultUtil.listFiles(sDir));
		assertEquals(4, entries.size());
		assertEquals(describe(NixUtil.getInstance().listFiles(sDir)), entries);
	}

	@Test
	public void mkdirCopiesParentMode() throws Exception {
		File parent = tmp.newFolder("parent");
		Files.setPosixFilePermissions(parent.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
		// rwxr-x--- is 0750, and the new child is expected to get that same mode.
		assertTrue(defaultUtil.mkdir(parent.getPath() + "/child", true));
		assertEquals(0750, defaultUtil.getMode(parent.getPath() + "/child"));
	}
}
