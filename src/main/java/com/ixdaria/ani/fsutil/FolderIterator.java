/*
 * Walks the entry names of one folder behind the Iterator interface, and getInstance() chooses the
 * implementation. It picks either a per-platform native subclass that reads one name at a time, or
 * this base class, which lists the whole folder with File.listFiles() and steps an index through
 * the array. On the native path the constructor loads the shared library and leaves the array
 * null, so the subclasses supply their own hasNext(), next() and close(). Callers should close()
 * each iterator when done; finalize() calls it as a last resort.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FolderIterator<T>
  implements Iterator<T>
{
  protected static final String FI_DEBUG_PROPERTY = "com.ixdaria.ani.fsutil.FolderIterator.debug";

  protected static final String FI_JAVA_ONLY_PROPERTY = "com.ixdaria.ani.fsutil.FolderIterator.javaOnly";

  protected static final boolean FI_DEBUG = "true".equalsIgnoreCase( System.getProperty( FI_DEBUG_PROPERTY, "" ) );

  protected static final boolean JAVA_ONLY = "true".equalsIgnoreCase( System.getProperty( FI_JAVA_ONLY_PROPERTY, "" ) );

  protected static final boolean LOAD_NATIVE_LIB = true;

  private File[] afElements;

  private int iIdx;

  private Class elementType;

  protected FolderIterator()
  {
  }

  @SuppressWarnings("unchecked")
  protected FolderIterator( String sFolderPath, boolean iLoadNativeLib )
    throws UnsatisfiedLinkError, SecurityException
  {
    // For a subclass declared as extending FolderIterator<String>, the generic superclass is
    // parameterized and elementType becomes String.class. A plain FolderIterator instance has
    // Object as its superclass, so elementType stays null and next() skips its type check.
    Type superClass = getClass().getGenericSuperclass();
    if ( superClass instanceof ParameterizedType )
    {
      ParameterizedType paramType = ( ParameterizedType ) superClass;
      elementType = ( Class )paramType.getActualTypeArguments()[0];
    }
    else
      ;

    if ( iLoadNativeLib )
    {
      // On the native path afElements stays null, so the base hasNext() and next() report no
      // elements; subclasses must override both.
      NativeLibLoader.loadLibrary();
    }
    else
    {
      if ( FI_DEBUG )
        System.out.println( "[FolderIterator.init] Using java File.listFiles() for " + sFolderPath + " which loads all file objects into memory" );
      else
        ;

      // listFiles() returns null when the path is not a directory or cannot be read, and hasNext()
      // then reports no elements.
      afElements = new File( sFolderPath ).listFiles();
      iIdx = 0;
    }
  }

  public static FolderIterator getInstance( String sFolderPath )
    throws UnsatisfiedLinkError, SecurityException
  {
    return getInstance( sFolderPath, false );
  }

  public static FolderIterator getInstance( String sFolderPath, boolean iForceJava )
    throws UnsatisfiedLinkError, SecurityException
  {
    FolderIterator oFolderIt = null;

    // Checked in this order: the system property or caller flag forces the listFiles() path, then
    // Windows, then the Unix-like systems that share one native class, then Mac; any other
    // platform falls back to listFiles().
    if ( JAVA_ONLY || iForceJava )
      oFolderIt = new FolderIterator( sFolderPath, false );
    else if ( NativeLibLoader.IS_SUPPORTED_WIN )
      oFolderIt = new FolderIteratorWin( sFolderPath );
    else if ( NativeLibLoader.IS_SUPPORTED_LIN ||
              NativeLibLoader.IS_SUPPORTED_FBD ||
              NativeLibLoader.IS_SUPPORTED_OBD ||
              NativeLibLoader.IS_SUPPORTED_SOS )
      oFolderIt = new FolderIteratorNix( sFolderPath );
    else if ( NativeLibLoader.IS_SUPPORTED_MAC )
      oFolderIt = new FolderIteratorMac( sFolderPath );
    else
      oFolderIt = new FolderIterator( sFolderPath, false );

    return oFolderIt;
  }

  public boolean hasNext()
  {
    if ( afElements == null )
    {
      if ( FI_DEBUG )
        System.out.println( "[FolderIterator.hasNext] afElements==null" );
      else
        ;
      return false;
    }
    else
      ;

    // iIdx runs from 0 to afElements.length; for a folder of 3 entries this is true for iIdx 0, 1
    // and 2, and false once next() has moved it to 3.
    if ( iIdx >= afElements.length )
    {
      if ( FI_DEBUG )
        System.out.println( "[FolderIterator.hasNext] iIdx >= afElements.length, iIdx=" + iIdx
                              + ", afElements.length=" + afElements.length );
      else
        ;

      return false;
    }
    else
      ;

    return true;
  }

  public T next()
  {
    if ( afElements == null )
    {
      if ( FI_DEBUG )
        System.out.println( "[FolderIterator.next] afElements==null" );
      else
        ;
      throw new NoSuchElementException( "[FolderIterator.next] No more elements" );
    }
    else
      ;

    if ( iIdx == afElements.length )
    {
      if ( FI_DEBUG )
        System.out.println( "[FolderIterator.hasNext] iIdx == afElements.length, iIdx=" + iIdx
                              + ", afElements.length=" + afElements.length );
      else
        ;
      throw new NoSuchElementException( "[FolderIterator.next] No more elements" );
    }
    else
      ;

    // Checked before iIdx advances, so a failed conversion does not consume an entry.
    if ( elementType != null && !elementType.isAssignableFrom( String.class ) )
      throw new RuntimeException( "[FolderIterator.next] Fail to convert String to T, " + elementType.getName() );
    else
      ;

    // Only the entry name is returned, not its path, so callers rebuild the File against the
    // folder, as main() does.
    String sFile = afElements[iIdx++].getName();
    return ( T ) sFile;
  }

  public void remove()
  {
    throw new UnsupportedOperationException( "[FolderIterator.remove] not supported" );
  }

  /**
   * The listFiles() path holds nothing to release; the native subclasses override this.
   */
  public void close()
  {
  }

  @Override
  protected void finalize()
    throws Throwable
  {
    close();
  }

  public static void main( String args[] )
  {
    System.out.println( "[FolderIterator.main] Start" );

    int iCount = 0;
    String sFolderPath = args[0];
    File oFolder = new File( sFolderPath );
    // Lists the folder and, for each subdirectory, its direct children, so iCount counts the
    // top-level entries plus one level below; deeper levels are not visited.
    FolderIterator<String> oIterator = getInstance( sFolderPath );
    try
    {
      while ( oIterator.hasNext() )
      {
        String sFile = oIterator.next();
        File oFile = new File( oFolder, sFile );
        System.out.println( "[FolderIterator.main] " + oFile.getPath() );
        if ( oFile.isDirectory() )
        {
          FolderIterator<String> oIteratorRecur = getInstance( oFile.getAbsolutePath() );
          try
          {
            while ( oIteratorRecur.hasNext() )
            {
              String sChild = oIteratorRecur.next();
              File oChild = new File( oFile, sChild );
              System.out.println( "[FolderIterator.main] Child of " + oFile.getAbsolutePath() + ": " + oChild.getPath() );
              iCount++;
            }
          }
          finally
          {
            oIteratorRecur.close();
          }
        }
        else
          ;
        iCount++;
      }
    }
    finally
    {
      oIterator.close();
    }

    System.out.println( "[FolderIterator.main] End" );
    System.out.println( "[FolderIterator.main] Number of files = " + iCount );
  }
}
