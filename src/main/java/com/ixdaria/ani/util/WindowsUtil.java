/*
 * Exposes Windows operations implemented in a native library through a class that implements
 * NativeUtil. Static fields read the os.name, os.arch and sun.cpu.isalist system properties once,
 * at class initialization, to decide whether the OS is accepted and whether the JVM is 64-bit. The
 * constructor checks those OS flags in order, then loads the matching 32- or 64-bit library at
 * most once per class loader, guarded by a synchronized static flag. Apart from the constructor
 * and loadLibrary, the only method with a Java body is createProcessAsUser, which forwards to a
 * native method; every other method is a native declaration.
 */
package com.ixdaria.ani.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WindowsUtil implements NativeUtil {
	/**
	 * For registry access
	 */
	public static final int KEY_NONE = 0;
	/**
	 * These access values are single bits, so they combine with bitwise OR, for example
	 * KEY_QUERY_VALUE | KEY_SET_VALUE gives 1 | 2 = 3.
	 */
	public static final int KEY_QUERY_VALUE = 1;
	public static final int KEY_SET_VALUE = 2;
	public static final int KEY_CREATE_SUB_KEY = 4;
	public static final int KEY_ENUMERATE_SUB_KEYS = 8;
	public static final int KEY_NOTIFY = 16;
	public static final int KEY_CREATE_LINK = 32;
	public static final int KEY_WOW64_32KEY = 512;
	public static final int KEY_WOW64_64KEY = 256;
	/**
	 * 768 is 512 | 256, so KEY_WOW64_RES has both WOW64 view bits set.
	 */
	public static final int KEY_WOW64_RES = 768;

	/**
	 * For registry value type
	 * 
	 */
	public static final int REG_NONE = 0;
	/**
	 * Unlike the access bits, these are plain type codes, so they are compared for equality rather
	 * than combined.
	 */
	public static final int REG_SZ = 1;
	public static final int REG_EXPAND_SZ = 2;
	public static final int REG_BINARY = 3;
	public static final int REG_DWORD = 4;
	/**
	 * Shares the value 4 with REG_DWORD, so a switch over these constants cannot list both as
	 * separate cases.
	 */
	public static final int REG_DWORD_LITTLE_ENDIAN = 4;
	public static final int REG_DWORD_BIG_ENDIAN = 5;
	public static final int REG_LINK = 6;
	public static final int REG_MULTI_SZ = 7;
	public static final int REG_RESOURCE_LIST = 8;
	public static final int REG_FULL_RESOURCE_DESCRIPTOR = 9;
	public static final int REG_RESOURCE_REQUIREMENTS_LIST = 10;
	public static final int REG_QWORD = 11;
	/**
	 * Shares the value 11 with REG_QWORD, the same aliasing as the DWORD pair.
	 */
	public static final int REG_QWORD_LITTLE_ENDIAN = 11;

	/**
	 * For WinLog
	 * 
	 */
	public static final int EVENT_INFO_TYPE = 0x0000;
	/**
	 * INFO is 0, so these three are distinct codes compared by value; a bitmask test cannot detect
	 * the INFO type.
	 */
	public static final int EVENT_WARN_TYPE = 0x0001;
	public static final int EVENT_ERROR_TYPE = 0x0002;

	/**
	 * Read and written only inside the synchronized loadLibrary. It becomes true only after
	 * System.loadLibrary returns, so a failed load leaves it false and the next constructor call
	 * tries again.
	 */
	private static boolean libraryLoaded = false;
	/**
	 * Either property may be absent and come back null, which is why every flag derived from them
	 * checks for null first.
	 */
	protected static final String OS_ARCH = System.getProperty("os.arch");
	protected static final String SUN_CPU_ISALIST = System.getProperty("sun.cpu.isalist");

	protected static final boolean IS_OS_ARCH_AMD64 = (OS_ARCH != null && OS_ARCH.equals("amd64"));
	protected static final boolean IS_OS_ARCH_X86_64 = (OS_ARCH != null && OS_ARCH.equals("x86_64"));
	protected static final boolean IS_OS_ARCH_PPC64 = (OS_ARCH != null && OS_ARCH.equals("ppc64"));
	/**
	 * Only this check lowercases the value and uses a prefix match. The amd64, x86_64 and ppc64
	 * checks need an exact, case-sensitive string.
	 */
	protected static final boolean IS_OS_ARCH_IA64 = (OS_ARCH != null && OS_ARCH.toLowerCase().startsWith("ia64"));
	/**
	 * A SPARC V9 JVM is recognized either by the os.arch prefix or by "sparcv9" appearing anywhere
	 * in the sun.cpu.isalist list.
	 */
	protected static final boolean IS_OS_ARCH_SPARCV9 = (OS_ARCH != null && OS_ARCH.startsWith("sparcv9")) || (SUN_CPU_ISALIST != null && SUN_CPU_ISALIST.indexOf("sparcv9") != -1);
	/**
	 * Chooses the library name in loadLibrary. For example, os.arch "amd64" sets this true and
	 * selects WinUtil64, while "x86" matches none of the five checks and selects WinUtil32.
	 */
	protected static final boolean IS_64BIT_JVM = (IS_OS_ARCH_AMD64 || IS_OS_ARCH_SPARCV9 || IS_OS_ARCH_X86_64 || IS_OS_ARCH_PPC64 || IS_OS_ARCH_IA64);

	protected static final String OS_NAME = System.getProperty("os.name");

	public static final boolean IS_WINDOWS = (OS_NAME != null && OS_NAME.startsWith("Windows"));
	/**
	 * Accepts any Windows name that contains none of the substrings 95, 98, Me or 2000. For
	 * example, "Windows 10" passes and "Windows 2000" fails. The check is on substrings, not whole
	 * words.
	 */
	public static final boolean IS_SUPPORTED = (IS_WINDOWS &&
			(OS_NAME.indexOf("95") == -1 &&
			OS_NAME.indexOf("98") == -1 &&
			OS_NAME.indexOf("Me") == -1 &&
			OS_NAME.indexOf("2000") == -1 ));

	/**
	 * These options can be OR-combined. MULTITHREADED is 0, so it adds no bit, and
	 * APARTMENTTHREADED | DISABLE_OLE1DDE is 0x2 | 0x4 = 0x6.
	 */
	public static final int COINIT_APARTMENTTHREADED = 0x2;
	public static final int COINIT_MULTITHREADED = 0x0;
	public static final int COINIT_DISABLE_OLE1DDE = 0x4;
	public static final int COINIT_SPEED_OVER_MEMORY = 0x8;
		
	/**
	 * UnsatisfiedLinkError is an Error, not an Exception, so a caller that catches only Exception
	 * will not catch any of the three failures this constructor can raise.
	 */
	public WindowsUtil() throws SecurityException, UnsatisfiedLinkError {
		// Checked before IS_SUPPORTED so that a non-Windows system gets the message about
		// initializing on the wrong OS. IS_SUPPORTED is false whenever this flag is false, so the
		// later check would also reject it.
		if (!IS_WINDOWS) {
			throw new UnsatisfiedLinkError("[WindowsUtil] Cannot initialize WindowsUtil on " + OS_NAME + ".");
		}

		if (!IS_SUPPORTED) {
			throw new UnsatisfiedLinkError("[WindowsUtil] " + OS_NAME + " is not supported.");
		}

		// If the library cannot be loaded, construction throws UnsatisfiedLinkError.
		loadLibrary();
	}

	/**
	 *
	 * @throws SecurityException If a security manager exists and its checkLink method doesn't allow loading of the specified dynamic library
	 * @see System#loadLibrary(String)
	 */
	private static synchronized void loadLibrary() throws SecurityException, UnsatisfiedLinkError {
		// The method is static and synchronized, so concurrent constructors are serialized on the
		// class. The flag test inside the lock means only the first successful caller actually
		// loads the library.
		try {
			if (!libraryLoaded) {
				if (IS_64BIT_JVM)
					System.loadLibrary("WinUtil64");
				else
					System.loadLibrary("WinUtil32");
			
				// Set only after the load call returns normally. If loadLibrary throws, control
				// jumps to the catch and the flag stays false.
				libraryLoaded = true;
			}

		} catch (UnsatisfiedLinkError ule) {
			// printed, then rethrown to the constructor's caller
			ule.printStackTrace();
			// The error is rethrown after being printed, so a failed load still stops construction
			// instead of leaving an instance whose native methods cannot be called.
			throw ule;
		}
		
	}
	
	/**
	 * Each native declaration is bound by JNI to a function in the loaded WinUtil library. Calling
	 * one before the library has loaded throws UnsatisfiedLinkError.
	 */
	public native String getSID();
	public native String getSIDForUser(String userName, String domain);

    public native String getRegistryString(String key);

    public native String getLinkTarget(String key);

    public native boolean setRegistryString(String key, String value);

    public native boolean setRegistryStringW(String key, String value);

    public native long getRegistryDWORD(String key);

    public native boolean setRegistryDWORD(String key, long value);

    public native boolean setRegistryDWORDW(String key, long value);
    
    public native boolean enableBackupPrivilege();
    
    public native boolean enableRestorePrivilege();
    
    public native boolean enableTakeOwnershipPrivilege();
    
    public native boolean enableSecurityPrivilege();
    
    public native String CovertEnvPathToFilePath(String path);
    
    public native String getRegistryValueString(String registryPath, String value);
    
    public native boolean Wow64EnableWow64FsRedirection(boolean enable);
    
    public native boolean isWindows64();
    
    public native long getMajorVersion();
    
    public native long getMinorVersion();
    
    public native int getProductType();

    public native void netUse(String remote, String user, String password) throws IOException;

    public native String networkAuthenticate(String server, String username, String password)
		throws IOException;

	public native String impersonateUser(String username, String domain, String password)
		throws IOException;

    public native String getUsername();

    public native String getDomainName();

    public native String getV6DomainName();

    /**
     * The native methods marked with Override are the ones that satisfy the NativeUtil interface.
     * The other natives are reachable only through a WindowsUtil reference.
     */
    @Override
    public native char getConsoleChar();

    @Override
    public native String[] getLogicalDrives();

    @Override
    public native long getFreeDiskSpace(String drive);

    @Override
    public native long getTotalDiskSpace(String drive);

    @Override
    public native int getDriveType(String drive);

    @Override
    public native String getVolumeLabel(String drive);

    @Override
    public native boolean setVolumeLabel(String drive, String label);

    @Override
    public native String getUNC(String path);

    /**
     * Static natives like this one can be called without an instance. However, the library is
     * loaded only by the constructor, so at least one WindowsUtil must have been built first.
     */
    public static native int getPageSize();

    public native int getSectorSize(String file);

    public static native byte[] getAlignedByteBuffer(int size);

    /**
     * Returns the long handle type that read, write, skip, seek, getFilePosition and closeFile
     * accept as their first argument. The protected createFileN and createFileNC variants return
     * the same type.
     */
    public native long openFile(String path) throws IOException;

    protected native long createFileN(String name, int access, int opt) throws IOException;

    protected native long createFileNC(String name, int access, int sharing, int opt) throws IOException;

    protected native long createFileNC(String name, int access, int sharing, int opt, long securityAttributesFile) throws IOException;

    public static native byte[] getAlignedByteArray(int size);
    
    public static native long GetDirectBufferAddress(ByteBuffer buffer);

    /**
     * The static ByteBuffer overloads take separate per-run and total byte counts. The instance
     * byte[] overloads declared below take a single offset and length.
     */
    public static native void write(long handle, ByteBuffer buffer, int buffer_start_position, int bytes_to_write_per_run, int total_bytes_to_write);

    public static native int read(long handle, ByteBuffer buffer, int buffer_start_position, int bytes_to_read_per_run, int total_bytes_to_read);

    public native int read(long handle, byte[] buffer, int offset, int length);

    public native void write(long handle, byte[] buffer, int offset, int length);

    public native long skip(long handle, long offset);

    public native void closeFile(long handle);

    /**
     * Declared native and public; createProcessAsUser below offers the same signature as a
     * non-native entry point.
     */
    public native WinProcess createProcessAsUserN(String cmd,
            String args, String envp[], String dir, String username, String domain, String password)
            throws IOException;

    /**
     * These process methods take a long identifier, the same type that getSessionId returns and
     * that unloadUserProfile also accepts.
     */
    public native void waitForSingleObject(long proc) throws IOException;

    public native int exitValue(long proc);

    public native void endProcess(long proc) throws IOException;

    public native void closeHandle(long handle) throws IOException;

    public native int readHandle(long proc, byte[] buffer, int offset, int length);

    public native int WriteHandle(long proc, byte[] buffer, int offset, int length);

    public native void unloadUserProfile(long proc, long usertoken) throws IOException;

    public native void listWinFiles(WinFileList list,
            String dir, boolean recurse, boolean inc_dirs, UtilEvent evt);
    
    public native String getWinSecurityDescriptor(String path, int versionNo, UtilEvent evt);

    public native void setFileAttr(String file, int attr) throws IOException;

    public native int getFileAttr(String file);

    public native void setFileAttrWithSecurityDescriptor(String file, int attr, String securityDescription, int versionNo) throws IOException;

    public native boolean openDialog();

    public native void setDialog(String title, String path,
                                 String filename, int mode);

    public native boolean closeDialog();
    
    public native boolean renameTo(String source, String dest);
    
    public native boolean exists(String path);
    
    public native boolean isDir(String path);
    
    public native boolean delete(String path);
    
    public native long lastModified(String path);
    
    public native boolean setLastModified(String path, long time);

    public native boolean mkdir(String path) throws SecurityException;
    
    public native WinFileList.WinFile WinFile(String parent, boolean exception_enabled) throws FileNotFoundException;

    public native boolean isAccessRead(String path, String username, String domain, String password);

    public native boolean isAccessWrite(String path, String username, String domain, String password);

    protected native void validateUserNative(String userDomain, String password, String domain)
		throws IOException, UtilException.AccountRestrictionException;

    public native void impersonateToSelf() throws IOException;

    public native String searchPathFromLibrary(String basedir);

    public native void setPriority(int priority);

    public native String getEnv(String envname);

    public native String getLongPathName(String path);

    public native void getSystemExcludeFolders(ArrayList list);

    public native String getSHfolderPath(short csidk);

    public native boolean sendPipe(String pipeName, String data);

    public native String connectPipe(String pipeName);

	public native String getPipeSlotPath();

	public native String getMessagePipeSlotPath();
	
	public native boolean isNTFSVolume(String path);
	
	public native long seek(long handle, long position);
	
	public native long getFilePosition(long handle);
	
	public native boolean isLink(String path);

	public native boolean isShortcut(String path);

	public native boolean createJunctionPoint(String sLinkPath, String sTargetPath);

	public native boolean createFileSymbolicLink(String linkPath, String targetPath);

	public native boolean createDirectorySymbolicLink(String linkPath, String targetPath);

	public native boolean isLibrary(String path);

	public native void getLibraryFolders(ArrayList libPathList, String libXml);

	public native byte[] getLibraryIcon(String path);
	
	public native byte getLinkType(String linkPath);

	public native boolean isNetworkConnected();
	
	public native void listPartitions(ArrayList list);
	
	public native boolean makeNewRegistryKey(String keyPath, String subKey);
	
	public native boolean setRegistryMultiString(String keyPath, String value);

    /**
     * Protected, like createFileN and validateUserNative, so only this package and subclasses can
     * call it directly.
     */
    protected native void listRegistry(WinRegistryList list,
            String path, String wt_dir);
    
    /**
     * Returns the long handle that closeEncryptFile, readEncryptFile and writeEncryptFile take.
     * interruptEncryptFile takes no handle, so it is not tied to one open file.
     */
    public native long openEncryptFile(String path, int mode) throws IOException;
    
    public native void closeEncryptFile(long handle);
    
    public native void readEncryptFile(long handle, FastPipedOutputStream output) throws IOException;
    
    public native void writeEncryptFile(long handle, InputStream input) throws IOException;
    
    public native void interruptEncryptFile();
    
    public native String getRegistryValue(String keyPath, int type, int value);

	public native String getSystemModel() throws IOException;

	public native void getProcessorInfo(ComputerInfo computerInfo) throws IOException;

	public native void getMemoryInfo(ComputerInfo computerInfo) throws IOException;

	public native void createEventLog(String srcName, String message, int logType, boolean registerSrcName);

	public native int CoInitializeEx(int options);

	public native void CoUninitialize();

	public native String getShortcutTarget(String path);

	public native String getMotherboardUUID() throws IOException;

    public native void getHardDiskSN(ComputerInfo computerInfo) throws IOException;
    
    public native void getDomainUserGroups(String domain, String userName, ArrayList<String> groups);
    
	public native void getWindowsInstalledFeatures(ArrayList<WinServerFeature> windowsInstalledFeatureList);
	
	public native int getLocationID();
	
	public native ArrayList<String> isMemberOf(ArrayList<String> groups);

	public native String getSystemVolumeDriveLetter();	
	
	public native long getSessionId();
	
	public native ArrayList<WinProcessInfo> getProcessInfo(String processName) throws IOException;

	public native WinProcess createProcessAsUserSession(String cmd,
            String args, String envp[], String dir, long session_id)
            throws IOException;

	/**
	 * Adds no logic of its own: the arguments, including a null envp, are passed unchanged to
	 * createProcessAsUserN, and its result or IOException reaches the caller directly.
	 */
	public WinProcess createProcessAsUser(String cmd, String args, String[] envp,
										  String dir, String username, String domain,
										  String password)
			throws IOException {
		// Because this is a plain Java method, a subclass can override it to change process
		// creation without touching the native binding.
		return createProcessAsUserN(cmd, args, envp,
								   dir, username, domain, password);
	}

	public native boolean isServiceRunning(String serviceName) throws IOException;

    public native void setFileACL(String path, String username, int aceType, int aceFlags) throws IOException;

	public native String getNetBIOSComputerName();

	public native boolean isMethodSupported(String className, String methodName);
}
