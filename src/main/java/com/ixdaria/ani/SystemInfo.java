package com.ixdaria.ani;

/**
 * The operating system and architecture the JVM reports, read once from the system properties.
 */
public class SystemInfo {
	public static final String OS_NAME = System.getProperty("os.name", "");
	public static final String OS_ARCH = System.getProperty("os.arch", "");
	public static final String USER_NAME = System.getProperty("user.name");

	public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");
	// NT 4.0 reports exactly "Windows NT"
	public static final boolean IS_WINNT = OS_NAME.equals("Windows NT");
	public static final boolean IS_WIN9XME = OS_NAME.equals("Windows 95") || OS_NAME.equals("Windows 98") || OS_NAME.equals("Windows Me");
	public static final boolean IS_MAC = OS_NAME.startsWith("Mac");
	public static final boolean IS_LINUX = OS_NAME.equals("Linux");
	public static final boolean IS_FREEBSD = OS_NAME.equals("FreeBSD");
	public static final boolean IS_OPENBSD = OS_NAME.equals("OpenBSD");
	public static final boolean IS_SUN_OS = OS_NAME.equals("SunOS");

	public static final boolean IS_OS_ARCH_I386 = OS_ARCH.equals("i386");
	public static final boolean IS_OS_ARCH_X86 = OS_ARCH.equals("x86") || OS_ARCH.matches("i[3-6]86");
	public static final boolean IS_OS_ARCH_X64 = OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
	public static final boolean IS_OS_ARCH_PPC = OS_ARCH.equals("ppc") || OS_ARCH.equals("powerpc");
	public static final boolean IS_OS_ARCH_PPC64 = OS_ARCH.startsWith("ppc64");
	public static final boolean IS_OS_ARCH_ARM = OS_ARCH.startsWith("arm") || OS_ARCH.equals("aarch64");
	public static final boolean IS_OS_ARCH_SPARC = OS_ARCH.equals("sparc");
	public static final boolean IS_OS_ARCH_SPARCV9 = OS_ARCH.startsWith("sparcv9");

	// the library must match the JVM's bitness, not the system's
	private static final boolean IS_64BIT_JVM = IS_OS_ARCH_X64 || IS_OS_ARCH_PPC64 || IS_OS_ARCH_SPARCV9 || OS_ARCH.equals("aarch64") || OS_ARCH.startsWith("ia64");

	/**
	 * @return the library base name with the JVM's bitness appended, "FileSysUtil64" for
	 *         "FileSysUtil" on a 64-bit JVM.
	 */
	public static String getNativeLibName(String sBase) {
		return sBase + (IS_64BIT_JVM ? "64" : "32");
	}
}
