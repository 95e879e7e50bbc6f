/*
 * Supplies folder entry names on Mac through three native calls. getFirstFile opens a directory
 * handle and writes the first name into a buffer, getNextFile returns each further name or null at
 * the end, and closeFileHandle releases the handle. hasNext() fetches at most one name ahead into
 * sCurrentFile, and next() hands it out and clears it, so repeated hasNext() calls do not skip
 * entries.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

public class FolderIteratorMac extends FolderIterator<String>
{
  /**
   * -1 means no handle is open yet; hasNext() uses it to choose between opening the directory and
   * reading the next name.
   */
  private long iCurrentDirHandle = -1;

  private String sRootDirPath;

  private String sCurrentFile = null;

  private boolean iNextCalled = false;

  private volatile boolean iFinished = false;

  public native long getFirstFile( String sRootDirPath, StringBuffer sbFilename )
    throws IOException;

  public native String getNextFile( long iCurrentDirHandle, String sRootPath );

  public native void closeFileHandle( long iCurrentDirHandle );

  public FolderIteratorMac( String sRootDirPath )
    throws UnsatisfiedLinkError, SecurityException
  {
    super( sRootDirPath, LOAD_NATIVE_LIB );

    if ( FI_DEBUG )
      System.out.println( "[FolderIteratorMac.init] Using Mac native implementation for " + sRootDirPath + " which loads only the current file object into memory" );
    else
      ;

    // The absolute path is kept because it is passed to the native side both at open and on every
    // getNextFile call.
    this.sRootDirPath = new File( sRootDirPath ).getAbsolutePath();
    iFinished = false;
  }

  public boolean hasNext()
  {
    // next() resets this flag when it takes the name, so a next() without a hasNext() before it
    // fetches the following name itself.
    iNextCalled = true;
    if ( sCurrentFile != null )
    {
      return true;
    }
    else
      ;

    // sCurrentFile is null which means the current directory has been iterated properly.
    // prepare to return false
    if ( iFinished )
    {
      return false;
    }
    else
      ;

    if ( iCurrentDirHandle == -1 )
    {
      // Get the first file name
      StringBuffer sbFirstFile = new StringBuffer( 32 );
      try
      {
        iCurrentDirHandle = getFirstFile( sRootDirPath, sbFirstFile );
      }
      catch ( IOException ioe )
      {
        // An I/O failure on open is reported as an empty folder rather than thrown.
        return false;
      }
      if ( iCurrentDirHandle != -1 )
      {
        sCurrentFile = sbFirstFile.toString();
      }
      else
        ;
    }
    else
    {
      sCurrentFile = getNextFile( iCurrentDirHandle, sRootDirPath );
      if ( sCurrentFile == null )
      {
        iFinished = true;
      }
      else
        ;
    }

    if ( sCurrentFile != null )
    {
      return true;
    }
    else
      ;

    return false;
  }

  public String next()
  {
    if ( !iNextCalled )
    {
      hasNext();
    }
    else
      ;

    if ( sCurrentFile == null )
      throw new NoSuchElementException( "[FolderIteratorMac.next] No more elements" );
    else
      ;

    String sRet = sCurrentFile;
    sCurrentFile = null;
    iNextCalled = false;
    return sRet;
  }

  public synchronized void close()
  {
    // The handle is released only while it is open and iteration has not finished; setting the
    // flag afterwards makes a repeated close() do nothing.
    if ( iCurrentDirHandle != -1 && !iFinished )
    {
      closeFileHandle( iCurrentDirHandle );
      iCurrentDirHandle = -1;
      iFinished = true;
    }
    else
      ;
  }
}
