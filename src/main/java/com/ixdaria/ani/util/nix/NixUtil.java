package com.ixdaria.ani.util.nix;

import com.ixdaria.ani.SystemInfo;
import com.ixdaria.ani.util.ComputerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Entry point for native file and system calls on Unix-like systems. Obtain instances through
 * getInstance() because the constructor is protected.
 */
public class NixUtil {
	// ------------------------------------------------------------------------------------------
	// static constant
	// ------------------------------------------------------------------------------------------
	public static final boolean IS_SUPPORTED_LIN = SystemInfo.IS_LINUX && (SystemInfo.IS_OS_ARCH_PPC || SystemInfo.IS_OS_ARCH_PPC64 || SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64 || SystemInfo.IS_OS_ARCH_ARM || SystemInfo.IS_OS_ARCH_SPARC);
	public static final boolean IS_SUPPORTED_FBD = SystemInfo.IS_FREEBSD && (SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64);
	public static final boolean IS_SUPPORTED_OBD = SystemInfo.IS_OPENBSD && (SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64);
	public static final boolean IS_SUPPORTED_SOS = SystemInfo.IS_SUN_OS && (SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64 || SystemInfo.IS_OS_ARCH_SPARC);
	public static final boolean IS_SUPPORTED = IS_SUPPORTED_LIN || IS_SUPPORTED_FBD || IS_SUPPORTED_OBD || IS_SUPPORTED_SOS;
	public static final int UNKNOWN_VALUE = -1;
	public static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
	
	protected static final long PATH_NOT_EXIST_SIZE = 0L;
	/**
	 * 0x20000000000 is 2^41, which is 2,199,023,255,552.
	 */
	protected static final long UNSUPPORTED_SIZE = 0x20000000000L;
	
	protected static final String NIXUTIL_DEBUG_PROPERTY = "com.ixdaria.afc.util.nix.NixUtil.debug";

	// set "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true" to always use DefaultUtil
	protected static final String DEFAULT_UTIL_DEBUG_PROPERTY = "com.ixdaria.afc.util.nix.DefaultUtil.force";

	// to enable NixUtil debug mode, please just use "-Dcom.ixdaria.afc.util.nix.NixUtil.debug=true"
	protected static final boolean NIX_DEBUG = "true".equalsIgnoreCase(System.getProperty(NIXUTIL_DEBUG_PROPERTY));

	/**
	 * Both debug flags are read once, when the class is initialised. Setting the system properties
	 * after that has no effect.
	 */
	protected static final boolean FORCE_DEFAULT_UTIL = "true".equalsIgnoreCase(System.getProperty(DEFAULT_UTIL_DEBUG_PROPERTY));

	// ------------------------------------------------------------------------------------------
	// native method
	// ------------------------------------------------------------------------------------------
	public native NixFileList.NixFile getFileStat(String fpath) throws IOException;

	public native int getUID(String fpath) throws IOException;

	public native int getGUID(String fpath) throws IOException; // get Group UID

	public native void listFiles(NixFileList list, String path); // list the files in a dir into the given list

	protected native long openFileN(String fpath) throws IOException;

	public native int read(long lHandle, byte[] bData, int nOffset, int nLength) throws IOException;

	public native long skip(long lHandle, long lOffset) throws IOException;

	public native void closeFile(long lHandle) throws IOException;

	public native boolean isFileAFile(String fpath); // check if the path is a file.

	public native boolean isFileASocket(String fpath); // check if the path is a socket file.

	public native boolean isFileABlockDev(String fpath); // check if the path is a block device file.

	public native boolean isFileACharDev(String fpath); // check if the path is a Character device file.

	public native boolean createNamedPipe(String fpath); // create a named pipe.

	public native boolean isFileANamedPipe(String fpath);

	public native boolean getIsPathDir(String fpath); // check if the path is a directory

	public native boolean getIsPathFile(String fpath); // check if the path is a file.

	public native boolean getIsPathLink(String fpath); // check if the path is a link

	public native boolean getIsPathNamedPipe(String fpath);

	public native boolean getIsPathSocket(String fpath); // check if the path is a socket file.

	public native boolean getIsPathBlockDev(String fpath); // check if the path is a block device file.

	public native boolean getIsPathCharDev(String fpath); // check if the path is a Character device file.

	public native String getTargetPath(String fpath);

	public native byte getFinalTargetType(String fpath);

	public native int getMode(String fpath) throws IOException;

	public native void setFileModePermission(String fpath, int uid, int guid, int mode) throws IOException;

	/**
	 * Matching is a plain prefix test with no separator check, so "/runner" matches "/run" on
	 * Linux. Only the current OS's branch applies, and an unsupported OS always gets false. A null
	 * path throws NullPointerException on supported platforms.
	 */
	public boolean isFileSystemPath(String fpath) {
		if (IS_SUPPORTED_LIN) {
			if (fpath.startsWith("/proc") || fpath.startsWith("/sys") || fpath.startsWith("/run") || fpath.startsWith("/var/run") || fpath.startsWith("/var/lock")) {
				return true;
			}
		} else if (IS_SUPPORTED_FBD || IS_SUPPORTED_OBD) {
			if (fpath.startsWith("/dev")) {
				return true;
			}
		} else if (IS_SUPPORTED_SOS) {
			if (fpath.startsWith("/proc") || fpath.startsWith("/devices") || fpath.startsWith("/system/contract") || fpath.startsWith("/system/object") || fpath.startsWith("/dev/fd") || fpath.startsWith("/tmp") || fpath.startsWith("/etc/dfs/sharetab")) {
				return true;
			}
		}
		return false;
	}

	public native boolean isLink(String fpath) throws IOException; // check if a file is a link.

	// ------------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------------
	protected NixUtil(boolean useNativeMethod) throws java.lang.UnsatisfiedLinkError, SecurityException {
		// Without the library, calling any native method here throws UnsatisfiedLinkError.
		if (useNativeMethod) {
			loadNativeLibrary();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Native library loading
	// ------------------------------------------------------------------------------------------
	private static boolean nativeLoaded = false;

	/**
	 * Synchronized so the library is loaded once per JVM. If loadLibrary throws, the flag stays
	 * false and the next construction tries again.
	 */
	private static synchronized void loadNativeLibrary() throws java.lang.UnsatisfiedLinkError, SecurityException {
		if (nativeLoaded == false) {
			System.loadLibrary(SystemInfo.getNativeLibName("NixUtil"));
			nativeLoaded = true;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// expose native method
	// ---------------------------------------------------------------------------------------------

	public native boolean createSymbolicLink(String sSource, String sDest);

	public native long getFreeDiskSpaceN(String iPathName);

	public native long getTotalDiskSpaceN(String iPathName);

	public native boolean isFileADir(String fpath); // check if the path is a directory.

	public native boolean mkdir(String path) throws SecurityException;

	public native String getWorkingDir();

	public native boolean isFileExist(String fpath);

	public native boolean delete(String fpath);

	private native String getVersionN() throws IOException;

	private native String getSystemModelN() throws IOException;

	private native String getMotherboardUUIDN() throws IOException;

	protected native void getFileStatHpx(String fpath, NixFileList.NixFile nixFile) throws IOException;

	public native String getUBSVersion() throws IOException;

	// methods for SELinux implementation
	protected native boolean isSELinuxSupportedN();

	protected native boolean isSELinuxEnabledN();

	protected native String getSecurityContextN(String fpath);

	protected native boolean setSecurityContextN(String fpath, String sContext);

	public native void getFileStatSos(String fpath, NixFileList.NixFile nixFile) throws IOException;

	private native void getHardDiskSerialNumberN(ComputerInfo info) throws IOException;

	/**
	 * get the security context of a file
	 * 
	 * @param fpath is the string of the file path.
	 * @return an empty string here; subclasses may return the security context of the file.
	 * @throw LoadDynamicLibraryExpt
	 * @throw SecurityContextExpt
	 */
	public String getSecurityContext(String fpath) throws NixException.LoadDynamicLibraryExpt, NixException.SecurityContextExpt {
		return "";
	}

	/**
	 * Order matters: the force flag beats platform detection. FreeBSD and OpenBSD get this base
	 * class with the native library loaded, so a missing library surfaces here as
	 * UnsatisfiedLinkError. The fallback message is printed even when debug is off.
	 */
	public static NixUtil getInstance() throws java.lang.UnsatisfiedLinkError, SecurityException {
		if (NIX_DEBUG) {
			System.out.println();
			System.out.println("[NixUtil] [getInstance] FORCE_DEFAULT_UTIL: " + FORCE_DEFAULT_UTIL);
			System.out.println("[NixUtil] [getInstance] IS_SUPPORTED_LIN: " + IS_SUPPORTED_LIN);
			System.out.println("[NixUtil] [getInstance] IS_SUPPORTED_FBD: " + IS_SUPPORTED_FBD);
			System.out.println("[NixUtil] [getInstance] IS_SUPPORTED_OBD: " + IS_SUPPORTED_OBD);
			System.out.println("[NixUtil] [getInstance] IS_SUPPORTED_SUN_OS: " + IS_SUPPORTED_SOS);
		}

		if (FORCE_DEFAULT_UTIL) {
			return new DefaultUtil();
		} else if (IS_SUPPORTED_LIN) {
			return new LinuxUtil();
		} else if (IS_SUPPORTED_SOS) {
			return new SosUtil(true);
		} else if (IS_SUPPORTED_FBD || IS_SUPPORTED_OBD) {
			return new NixUtil(true);
		} else {
			System.out.println("[NixUtil.getInstance] DefaultUtil is now being used instead because NixUtil is not supported on os.name='" + SystemInfo.OS_NAME + "' os.arch='" + SystemInfo.OS_ARCH + "'.");
			return new DefaultUtil();
		}
	}

	/**
	 * open a file, return the handle
	 * 
	 * @return NixFileHandle
	 */
	public NixFileHandle openFile(String fpath) throws IOException {
		// The handle wraps a native value. The caller must pass it to closeFile.
		return new NixFileHandle(openFileN(fpath));
	}

	/**
	 * @param in NixFileHandle handle
	 * @param in byte[] bData
	 * @param in int nOffset
	 * @param in int nLength
	 * @return int return the actual length of data get here
	 */
	public int read(NixFileHandle handle, byte[] bData, int nOffset, int nLength) throws IOException {
		return read(handle.lHandle, bData, nOffset, nLength);
	}

	/**
	 * @param in NixFileHandle handle
	 * @param in long lOffset the amount of size to skip
	 * @return long
	 */
	public long skip(NixFileHandle handle, long lOffset) throws IOException {
		return skip(handle.lHandle, lOffset);
	}

	/**
	 * close the file, release the resources used
	 * 
	 * @param NixFileHandle handle
	 */
	public void closeFile(NixFileHandle handle) throws IOException {
		closeFile(handle.lHandle);
	}

	/**
	 * list the files under the given path
	 * 
	 * @param in String sRootPath
	 * @return NixFileList
	 */
	public NixFileList listFiles(String sRootPath) throws IOException {
		// The native call fills the list in place. The new list is returned as the native call
		// left it.
		NixFileList list = new NixFileList();
		listFiles(list, sRootPath);
		return list;
	}

	/**
	 * set the security context of a file. Does nothing here; subclasses may implement it.
	 * 
	 * @param fpath is the string of the file path.
	 * @param sContext is the security context name.
	 * @throw LoadDynamicLibraryExpt
	 * @throw SecurityContextExpt
	 */
	public void setSecurityContext(String fpath, String sContext) throws Exception {

	}

	/**
	 * make a directory
	 * 
	 * @return boolean whether the directory is created successfully or not
	 */
	public boolean mkdir(String path, boolean setPermissions) {
		boolean createResult = true;
		// The assignment runs first, so setPermissions is only consulted after mkdir succeeds. The
		// initial true is always overwritten.
		if ((createResult = mkdir(path)) && setPermissions) {
			try {
				// The new directory copies owner, group and mode from its parent. Any failure,
				// including a null parent for a path with no separator, is swallowed, so the
				// return value reflects only mkdir.
				File dir = new File(path);
				String parent = dir.getParent();
				setFileModePermission(path, getUID(parent), getGUID(parent), getMode(parent));
			} catch (Exception e) {
				// permissions are copied from the parent on a best-effort basis
			}			
		}
		return createResult;
	}

	/*
	 * @param file NixFile with isLink == true
	 * 
	 * @return a string of absolute path of the file
	 */
	public String getLinkAbsolutePath(NixFileList.NixFile file) {
		// A relative target is joined to the parent without normalising. For example, parent
		// "/a/b" and target "../c" give "/a/b/../c".
		if (!file.getCanonicalPath().startsWith("/")) {
			return file.getParent() + "/" + file.getCanonicalPath();
		}

		else {
			return file.getCanonicalPath();
		}
	}

	public String getOSVersion() throws IOException {
		return getVersionN().trim();
	}

	public String getSystemModel() throws IOException {
		return getSystemModelN().trim();
	}

	/**
	 * Joins model names with commas and skips null or empty names. An empty or null list gives "".
	 * IOException from getCpuModelList propagates.
	 */
	public String getCpuModel() throws IOException {
		String sModelName = "";
		String sName = "";
		ArrayList currentList = null;

		currentList = getCpuModelList();

		if (currentList != null && !currentList.isEmpty()) {

			for (int i = 0; i < currentList.size(); i++) {

				sName = ((CpuModel) currentList.get(i)).getModelName();

				if (sName != null && !"".equals(sName)) {
					// The comma goes in only after a name already added, so entries "" and "A" give "A".
					if (sModelName.length() > 0) {
						sModelName = sModelName + ",";
					}
					sModelName += sName;
				}
			}
		}

		return sModelName;
	}

	/**
	 * Each line of /var/run/dmesg.boot starting with "CPU" becomes one entry. Entries get IDs "0",
	 * "1", … in file order, and each value is the trimmed text after the first colon. A missing
	 * file throws IOException instead of returning an empty list.
	 */
	protected ArrayList<? extends CpuModel> getCpuModelList() throws IOException {
		ArrayList<CpuModel> currentList = null;
		File file = new File("/var/run/dmesg.boot");

		if (!file.exists()) {
			throw new IOException("[NixUtil.getCpuModelList] \"" + file.getPath() + "\" not found.");
		}

		currentList = new ArrayList<CpuModel>();

		FileInputStream fis = new FileInputStream(file);

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

			try {
				String sLine = null;
				String s = null;
				int count = 0;
				while ((sLine = reader.readLine()) != null) {
					if (sLine.startsWith("CPU")) {
						s = getValue(sLine);
						CpuModel cpuModel = new CpuModel(Integer.toString(count), s);
						currentList.add(cpuModel);
						count++;
					}
				}
			} finally {
				// Closing the reader also closes fis. The second close in the outer finally still
				// runs if the reader was never built.
				reader.close();
			}
		} finally {
			fis.close();
		}

		return currentList;
	}

	public void getHardDiskSN(ComputerInfo computerInfo) throws IOException {
		getHardDiskSerialNumberN(computerInfo);
	}

	public String getMotherboardUUID() throws IOException {
		return getMotherboardUUIDN().trim();
	}

	public String getUsername() {
		return SystemInfo.USER_NAME;
	}

	/**
	 * Check if the given path should be backupable or not. To backup, the source must exist, must not be a FS (File system) path within Linux/UNIX system, and must be a link, a named pipe, a directory or a file.
	 * 
	 * @return true - backupable, false - un backupable
	 */
	public boolean isPathBackupable(String fpath) {
		// A missing path is not backupable.
		if (fpath == null || "".equals(fpath) || !isFileExist(fpath)) {
			return false;
		}

		// A path pointing to a FS is not backupable.
		if (isFileSystemPath(fpath)) {
			return false;
		}

		try {
			// if is a link, or a named pipe, or a directory, or a file, we are good for backup.
			if (isLink(fpath) || isFileANamedPipe(fpath) || isFileADir(fpath) || isFileAFile(fpath)) {
				return true;
			}
		} catch (IOException ioe) {
			return false;
		}

		return false;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// inner classes
	// ----------------------------------------------------------------------------------------------------------------

	public static class CpuModel {
		protected String sProcessorID = null;
		protected String sModelName = null;

		public CpuModel(String processorID, String modelName) {
			sProcessorID = processorID;
			sModelName = modelName;
		}

		public String getProcessorID() {
			return sProcessorID;
		}

		public void setProcessorID(String processorID) {
			sProcessorID = processorID;
		}

		public String getModelName() {
			return sModelName;
		}

		public void setModelName(String modelName) {
			sModelName = modelName;
		}
	}

	// ------------------------------------------------------------------------------------------
	// protected static method
	// ------------------------------------------------------------------------------------------

	protected static String getValue(String sLine) {
		// Null or empty input comes back unchanged, as does text without a colon. "CPU: x86" gives
		// "x86", and "a:b:c" gives "b:c".
		if (sLine == null || "".equals(sLine)) {
			return sLine;
		}
		int nPos = -1;
		if ((nPos = sLine.indexOf(":")) == -1) {
			return sLine;
		}
		return sLine.substring(nPos + 1).trim();
	}

}
