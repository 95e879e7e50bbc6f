/*
 * Decides from SystemInfo flags whether the native FileSysUtil library exists for this operating
 * system and processor architecture, and loads it once a load has succeeded.
 * FolderIterator.getInstance() reads the IS_SUPPORTED_* flags to pick a native subclass, and those
 * subclasses call loadLibrary() from their constructors.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.ani.SystemInfo;

class NativeLibLoader
{
  public static final boolean IS_SUPPORTED_WIN = SystemInfo.IS_WINDOWS && !SystemInfo.IS_WINNT && !SystemInfo.IS_WIN9XME;

  public static final boolean IS_SUPPORTED_MAC = SystemInfo.IS_MAC
                                                   && ( SystemInfo.IS_OS_ARCH_PPC || SystemInfo.IS_OS_ARCH_PPC64
                                                          || SystemInfo.IS_OS_ARCH_I386 || SystemInfo.IS_OS_ARCH_X64 );

  public static final boolean IS_SUPPORTED_LIN = SystemInfo.IS_LINUX
                                                   && ( SystemInfo.IS_OS_ARCH_PPC || SystemInfo.IS_OS_ARCH_PPC64
                                                          || SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64
                                                          || SystemInfo.IS_OS_ARCH_ARM || SystemInfo.IS_OS_ARCH_SPARC );

  public static final boolean IS_SUPPORTED_FBD = SystemInfo.IS_FREEBSD && ( SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64 );

  public static final boolean IS_SUPPORTED_OBD = SystemInfo.IS_OPENBSD && ( SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64 );

  public static final boolean IS_SUPPORTED_SOS = SystemInfo.IS_SUN_OS
                                                   && ( SystemInfo.IS_OS_ARCH_X86 || SystemInfo.IS_OS_ARCH_X64
                                                          || SystemInfo.IS_OS_ARCH_SPARC
                                                          || SystemInfo.IS_OS_ARCH_SPARCV9 );

  public static final int UNKNOWN_VALUE = -1;

  public static final int FILE_ATTRIBUTE_NORMAL = 128;

  protected static final long PATH_NOT_EXIST_SIZE = 0;

  /**
   * Worked in long from the first factor, giving 2,199,023,255,552 without int overflow.
   */
  protected static final long UNSUPPORTED_SIZE = ( long )1024 * 1024 * 1024 * 1024 * 2;

  private static boolean bLibLoaded = false;

  public synchronized static void loadLibrary()
    throws UnsatisfiedLinkError, SecurityException
  {
    // The support check runs before the loaded flag is read, so on an unsupported platform every
    // call throws RuntimeException.
    boolean bSupport = IS_SUPPORTED_WIN || IS_SUPPORTED_LIN || IS_SUPPORTED_MAC || IS_SUPPORTED_FBD || IS_SUPPORTED_OBD || IS_SUPPORTED_SOS;
    if ( !bSupport )
    {
      String sMsg = "[NativeLibLoader.loadLibrary] FileSysUtil is not supported on (os.name='" + SystemInfo.OS_NAME + "' os.arch='" + SystemInfo.OS_ARCH + "')";
      throw new RuntimeException( sMsg );
    }
    else
      ;

    // The method is synchronized, so concurrent first callers do not load the library twice.
    if ( bLibLoaded )
      return;
    else
      ;

    String sLibName = SystemInfo.getNativeLibName( "FileSysUtil" );
    System.loadLibrary( sLibName );
    // Set only after System.loadLibrary returns; if loading throws UnsatisfiedLinkError, the flag
    // stays false and the next call tries again.
    bLibLoaded = true;
  }
}
