/*
 * Reports the free and total byte counts of the file system that holds a given path, using
 * java.io.File. Each query first checks that the path exists and answers 0 when it does not, so
 * callers cannot tell a missing path from an empty volume. Instances come only from getInstance(),
 * and main() runs both queries on its first argument.
 */
package com.ixdaria.ani.fsutil;

import java.io.File;
import java.io.IOException;

public class FileSystemStat
{
	protected static final boolean LOAD_NATIVE = true;

	protected static final long PATH_NOT_EXIST_SIZE = 0;

	/**
	 * The cast to long comes before any multiplication, so 1024*1024*1024*1024*2 is worked in long
	 * and equals 2,199,023,255,552; in int arithmetic the fourth factor would already overflow.
	 */
	protected static final long UNSUPPORTED_SIZE = ( long )1024 * 1024 * 1024 * 1024 * 2;

	protected static final boolean DEBUG = System.getProperty( "com.ixdaria.ani.fsutil.FileSystemStat.debug", "" ).equalsIgnoreCase( "true" );

	public long getFreeSpace(String sPath) throws IOException
	{
		// set default output to 0
		long lFreeSpace = PATH_NOT_EXIST_SIZE;
		
		File f = new File(sPath);
		if (!f.exists()) 
			return lFreeSpace;
				
		if( DEBUG )
		      System.out.println("[FileSystemStat.getFreeSpace][Start] sPath=" + sPath);
		else
		    ;
				
		lFreeSpace = f.getFreeSpace();
		
		if( DEBUG )
		      System.out.println("[FileSystemStat.getFreeSpace][End] lFreeSpace=" + lFreeSpace);
		  else
		    ;
		
		return lFreeSpace;
	}	


	public long getTotalSpace(String sPath) throws IOException
	{
		// set default output to 0
		long lTotalSpace = PATH_NOT_EXIST_SIZE;
		
		File f = new File(sPath);
		if (!f.exists()) 
			return lTotalSpace;
				
		if( DEBUG )
		      System.out.println("[FileSystemStat.getTotalSpace][Start] sPath=" + sPath);
		else
		    ;
				
		lTotalSpace = f.getTotalSpace();
		
		if( DEBUG )
		      System.out.println("[FileSystemStat.getTotalSpace][End] lTotalSpace=" + lTotalSpace);
		  else
		    ;
		
		return lTotalSpace;
	}

	
	
	private FileSystemStat()
	{

	}

	public static FileSystemStat getInstance() throws IOException
	{
		return new FileSystemStat();
	}

	public static void main( String[] args )
	{
		try
		{
			FileSystemStat fsa = FileSystemStat.getInstance();
			
			// With no argument, args[0] throws ArrayIndexOutOfBoundsException, which the catch
			// below prints.
			long lFreeSpace = fsa.getFreeSpace( args[0] );
			System.out.println( "Free space for " + args[0] + " = " + lFreeSpace );
			
			long lTotalSpace = fsa.getTotalSpace( args[0] );
			System.out.println( "Total space for " + args[0] + " = " + lTotalSpace );			
		}
		catch ( Exception e )
		{
			System.out.println( e.getMessage() );
			e.printStackTrace();
		}

	}

}
