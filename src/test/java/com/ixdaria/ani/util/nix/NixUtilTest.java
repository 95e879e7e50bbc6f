/*
 * Tests the NixUtil that getInstance gives here, expected to be LinuxUtil, against a temporary
 * folder holding a ten-byte file, a subfolder, a link to the file, a dangling link and a named
 * pipe. It checks the type questions in both their forms, link targets, stat and listing, reading
 * through a handle, mkdir, links and deletion, disk space, and facts read from /proc/cpuinfo, DMI
 * and SELinux. Expected values come from the JDK or from the files themselves where they can.
 */
package com.ixdaria.ani.util.nix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NixUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NixUtil nixUtil;
	private String sDir, sFile, sSub, sLink, sDangling, sPipe;

	@Before
	public void setUp() throws Exception {
		nixUtil = NixUtil.getInstance();
		sDir = tmp.getRoot().getPath();
		sFile = sDir + "/file.txt";
		Files.write(Paths.get(sFile), "0123456789".getBytes("US-ASCII"));
		sSub = tmp.newFolder("sub").getPath();
		sLink = sDir + "/link";
		// Both links hold relative targets, and "nowhere" does not exist, so sDangling resolves to
		// nothing.
		Files.createSymbolicLink(Paths.get(sLink), Paths.get("file.txt"));
		sDangling = sDir + "/dangling";
		Files.createSymbolicLink(Paths.get(sDangling), Paths.get("nowhere"));
		sPipe = sDir + "/pipe";
		assertTrue(nixUtil.createNamedPipe(sPipe));
	}

	@Test
	public void instanceIsLinuxUtil() {
		assertTrue(nixUtil instanceof LinuxUtil);
	}

	/**
	 * Each isFileA* question must agree with its getIsPath* twin; isFileExist must hold even for
	 * the dangling link, so existence is judged on the link itself.
	 */
	private void assertType(String sPath, boolean bFile, boolean bDir, boolean bLink, boolean bPipe, boolean bCharDev) throws IOException {
		assertTrue(nixUtil.isFileExist(sPath));
		assertEquals(bFile, nixUtil.isFileAFile(sPath));
		assertEquals(bFile, nixUtil.getIsPathFile(sPath));
		assertEquals(bDir, nixUtil.isFileADir(sPath));
		assertEquals(bDir, nixUtil.getIsPathDir(sPath));
		assertEquals(bLink, nixUtil.isLink(sPath));
		assertEquals(bLink, nixUtil.getIsPathLink(sPath));
		assertEquals(bPipe, nixUtil.isFileANamedPipe(sPath));
		assertEquals(bPipe, nixUtil.getIsPathNamedPipe(sPath));
		assertEquals(bCharDev, nixUtil.isFileACharDev(sPath));
		assertEquals(bCharDev, nixUtil.getIsPathCharDev(sPath));
		assertFalse(nixUtil.isFileASocket(sPath) || nixUtil.getIsPathSocket(sPath));
		assertFalse(nixUtil.isFileABlockDev(sPath) || nixUtil.getIsPathBlockDev(sPath));
	}

	@Test
	public void fileQuestions() throws Exception {
		assertType(sFile, true, false, false, false, false);
		assertType(sSub, false, true, false, false, false);
		assertType(sLink, false, false, true, false, false);
		assertType(sDangling, false, false, true, false, false);
		assertType(sPipe, false, false, false, true, false);
		assertType("/dev/null", false, false, false, false, true);
		assertFalse(nixUtil.isFileExist(sDir + "/missing") || nixUtil.isFileAFile(sDir + "/missing"));
		try {
			// Unlike isFileExist and isFileAFile, which answer false, isLink on a missing path
			// must throw IOException.
			nixUtil.isLink(sDir + "/missing");
			fail("isLink of a missing path returned");
		} catch (IOException expected) {
		}

		// getTargetPath gives the link's stored text unresolved, and null for a non-link.
		assertEquals("file.txt", nixUtil.getTargetPath(sLink));
		assertEquals("nowhere", nixUtil.getTargetPath(sDangling));
		assertNull(nixUtil.getTargetPath(sFile));
		// getFinalTargetType following the link to the file is expected to give 8, the folder 4,
		// and -1 when the chain ends at nothing.
		assertEquals(8, nixUtil.getFinalTargetType(sLink));
		assertEquals(4, nixUtil.getFinalTargetType(sSub));
		assertEquals(-1, nixUtil.getFinalTargetType(sDangling));
	}

	@Test
	public void fileStat() throws Exception {
		NixFileList.NixFile file = nixUtil.getFileStat(sFile);
		assertEquals(sDir, file.getParent());
		assertEquals("file.txt", file.getName());
		assertEquals(10, file.length());
		// Compared in whole seconds, so a finer timestamp on either side cannot fail it: 1999 ms
		// and 1000 ms both give 1.
		assertEquals(new File(sFile).lastModified() / 1000, file.lastModified() / 1000);
		try {
			nixUtil.getFileStat(sDir + "/missing");
			fail("getFileStat of a missing path returned");
		} catch (IOException expected) {
		}
	}

	@Test
	public void pathBackupable() {
		assertTrue(nixUtil.isPathBackupable(sFile));
		assertTrue(nixUtil.isPathBackupable(sSub));
		assertTrue(nixUtil.isPathBackupable(sLink));
		assertTrue(nixUtil.isPathBackupable(sPipe));
		assertFalse(nixUtil.isPathBackupable(sDir + "/missing"));
		// An empty path and a file under /proc are expected not to be backupable, while the link
		// and pipe are.
		assertFalse(nixUtil.isPathBackupable(""));
		assertFalse(nixUtil.isPathBackupable("/proc/self/status"));
	}

	@Test
	public void readThroughHandle() throws Exception {
		NixFileHandle handle = nixUtil.openFile(sFile);
		byte[] bData = new byte[16];
		assertEquals(3, nixUtil.skip(handle, 3));
		// After skipping 3 of 10 bytes, reading up to 15 into offset 1 gives the 7 bytes "3456789"
		// in bData[1..7], hence copyOfRange(1, 8).
		assertEquals(7, nixUtil.read(handle, bData, 1, 15));
		assertArrayEquals("3456789".getBytes("US-ASCII"), Arrays.copyOfRange(bData, 1, 8));
		assertEquals(-1, nixUtil.read(handle, bData, 0, 16));
		nixUtil.closeFile(handle);
		try {
			nixUtil.openFile(sDir + "/missing");
			fail("openFile of a missing file returned");
		} catch (IOException expected) {
		}
	}

	@Test
	public void listFilesWithStat() throws Exception {
		Map<String, NixFileList.NixFile> files = new HashMap<String, NixFileList.NixFile>();
		for (NixFileList.NixFile file : nixUtil.listFiles(sDir)) {
			// put returning null proves no name is listed twice; the five are file.txt, sub, link,
			// dangling and pipe.
			assertNull(files.put(file.getName(), file));
		}
		assertEquals(5, files.size());
		assertFalse(files.get("file.txt").isDirectory() || files.get("file.txt").isLink());
		assertEquals(10, files.get("file.txt").length());
		assertTrue(files.get("sub").isDirectory());
		assertTrue(files.get("link").isLink());
		// The relative target "file.txt" is resolved against the link's folder.
		assertEquals(sDir + "/file.txt", nixUtil.getLinkAbsolutePath(files.get("link")));
		assertEquals(0, nixUtil.listFiles(sDir + "/missing").size());
	}

	@Test
	public void mkdirCopiesParentMode() throws Exception {
		File parent = tmp.newFolder("parent");
		// Keeps the owner and group of the temporary root and sets the parent's mode to 0750,
		// which the child must then copy.
		nixUtil.setFileModePermission(parent.getPath(), nixUtil.getUID(sDir), nixUtil.getGUID(sDir), 0750);
		assertEquals(0750, nixUtil.getMode(parent.getPath()));
		String sChild = parent.getPath() + "/child";
		assertTrue(nixUtil.mkdir(sChild, true));
		assertEquals(0750, nixUtil.getMode(sChild));
		// mkdir on an existing folder answers false.
		assertFalse(nixUtil.mkdir(sChild));
	}

	@Test
	public void linksDeleteSpaceAndWorkingDir() throws Exception {
		String sNewLink = sDir + "/newlink";
		assertTrue(nixUtil.createSymbolicLink("file.txt", sNewLink));
		assertEquals("file.txt", nixUtil.getTargetPath(sNewLink));
		// Deleting the link must leave its target in place.
		assertTrue(nixUtil.delete(sNewLink));
		assertFalse(nixUtil.isFileExist(sNewLink));
		assertTrue(nixUtil.isFileExist(sFile));

		long lFree = nixUtil.getFreeDiskSpaceN(sDir);
		assertTrue(lFree > 0 && lFree <= nixUtil.getTotalDiskSpaceN(sDir));
		// Space on a missing path is expected to be 0 rather than an error.
		assertEquals(0, nixUtil.getFreeDiskSpaceN(sDir + "/missing"));
		assertEquals(0, nixUtil.getTotalDiskSpaceN(sDir + "/missing"));
		assertEquals(System.getProperty("user.dir"), nixUtil.getWorkingDir());
	}

	@Test
	public void systemFacts() throws Exception {
		assertEquals(System.getProperty("os.version"), nixUtil.getOSVersion());

		String sModels = "";
		for (String sLine : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
			if (sLine.startsWith("model name")) {
				// Joins every model name with commas, the text after the first colon trimmed, as
				// getCpuModel is expected to.
				sModels += (sModels.isEmpty() ? "" : ",") + sLine.substring(sLine.indexOf(':') + 1).trim();
			}
		}
		assertEquals(sModels, nixUtil.getCpuModel());

		File product = new File("/sys/class/dmi/id/product_name");
		// Where the DMI file can't be read, either an IOException or null from getSystemModel
		// passes.
		String sModel = product.canRead() ? new String(Files.readAllBytes(product.toPath()), "UTF-8").trim() : null;
		try {
			assertEquals(sModel, nixUtil.getSystemModel());
		} catch (IOException e) {
			assertNull(sModel);
		}
	}

	@Test
	public void securityContext() throws Exception {
		// SELinux counts as enabled when /sys/fs/selinux/enforce exists; otherwise get gives ""
		// and set changes nothing, as LinuxUtil does when SELinux is off, provided libselinux
		// loads.
		if (new File("/sys/fs/selinux/enforce").exists()) {
			assertFalse(nixUtil.getSecurityContext(sFile).isEmpty());
		} else {
			assertEquals("", nixUtil.getSecurityContext(sFile));
			nixUtil.setSecurityContext(sFile, "system_u:object_r:tmp_t:s0");
			assertEquals("", nixUtil.getSecurityContext(sFile));
		}
	}
}
