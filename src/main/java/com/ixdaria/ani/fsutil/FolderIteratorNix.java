/*
 * Supplies folder entry names on Linux, FreeBSD, OpenBSD and SunOS through native calls. These
 * open a directory handle along with the first name, read each further name until null, and close
 * the handle. hasNext() reads one name ahead into sCurrentFile and next() hands it out, triggering
 * the read itself when hasNext() was skipped.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

public class FolderIteratorNix extends FolderIterator<String>
{
  private long iCurrentDirHandle = -1;

  private String sRootDirPath;

  private String sCurrentFile = null;

  private boolean iNextCalled = false;

  private volatile boolean iFinished = false;

  public native long getFirstFile( String sRootDirPath, StringBuffer sbFilename )
    throws IOException;

  public native String getNextFile( long iCurrentDirHandle, String sRootPath );

  public native void closeFileHandle( long iCurrentDirHandle );

  public FolderIteratorNix( String sRootDirPath )
    throws UnsatisfiedLinkError, SecurityException
  {
    super( sRootDirPath, LOAD_NATIVE_LIB );

    if ( FI_DEBUG )
      System.out.println( "[FolderIteratorNix.init] Using Nix native implementation for " + sRootDirPath + " which loads only the current file object into memory" );
    else
      ;

    // Made absolute once here because every native call receives this path.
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
        // getFirstFile returns -1 when no handle could be opened, which leaves sCurrentFile null.
        iCurrentDirHandle = getFirstFile( sRootDirPath, sbFirstFile );
      }
      catch ( IOException ioe )
      {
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
    }

    // This runs after both branches, so an empty or unopenable folder also marks the iterator
    // finished, and later hasNext() calls return false without calling native code again.
    if ( sCurrentFile == null )
    {
      iFinished = true;
    }
    else
      ;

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

    // Reached when the folder is exhausted or could not be opened.
    if ( sCurrentFile == null )
      throw new NoSuchElementException( "[FolderIteratorNix.next] No more elements" );
    else
      ;

    String sRet = sCurrentFile;
    sCurrentFile = null;
    iNextCalled = false;
    return sRet;
  }

  public synchronized void close()
  {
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
