package com.ixdaria.ani.fsutil;

import java.io.IOException;
import java.util.NoSuchElementException;

class FolderIteratorWin
  extends FolderIterator<String>
{
  private long iCurrentDirHandle = -1;

  private String sRootDirPath;

  private String sCurrentFile = null;

  private boolean iNextCalled = false;

  private volatile boolean iFinished = false;

  public native long getFirstFile( String sRootDirPath, StringBuffer sbFilename )
    throws IOException;

  public native String getNextFile( long iCurrentDirHandle );

  public native void closeFileHandle( long iCurrentDirHandle );

  public FolderIteratorWin( String sRootDirPath )
    throws UnsatisfiedLinkError, SecurityException
  {
    super( sRootDirPath, LOAD_NATIVE_LIB );

    if ( FI_DEBUG )
      System.out.println( "[FolderIteratorWin.init] Using Windows native implementation for " + sRootDirPath + "  which loads only the current file object into memory" );
    else
      ;

    // The path goes to the native calls exactly as given, not made absolute.
    this.sRootDirPath = sRootDirPath;
    iFinished = false;
  }

  public boolean hasNext()
  {
    // next() resets this flag when it takes the name, so a next() without a hasNext() before it
    // fetches the following name itself.
    iNextCalled = true;
    // A name already fetched is returned again without advancing until next() clears it.
    if ( sCurrentFile != null )
    {
      return true;
    }
    else
      ;

    // If sCurrentFile is null which means the current directory has been iterated completely.
    // Prepare to return false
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
        // The handle stays -1, so a later hasNext() tries getFirstFile again; a -1 result is
        // retried the same way.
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
      // If failed to get the next file, a null will be returned
      sCurrentFile = getNextFile( iCurrentDirHandle );
      if ( sCurrentFile == null )
      {
        iFinished = true;
      }
      else
        ;
    }

    return sCurrentFile != null;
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
      throw new NoSuchElementException( "[FolderIteratorWin.next] No more elements" );
    else
      ;

    String sRet = sCurrentFile;
    sCurrentFile = null;
    iNextCalled = false;
    return sRet;
  }

  public void close()
  {
    // Closes only an opened, unfinished listing; after getNextFile returns null this does nothing.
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
