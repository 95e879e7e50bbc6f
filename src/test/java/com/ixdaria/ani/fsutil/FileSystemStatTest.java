/*
 * Checks FileSystemStat's free and total space on the temporary folder, where free must be
 * positive and no more than total.
 */
package com.ixdaria.ani.fsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileSystemStatTest
{
  @Test
  public void spaceOfExistingAndMissingPath() throws Exception
  {
    FileSystemStat oStat = FileSystemStat.getInstance();
    String sDir = System.getProperty( "java.io.tmpdir" );
    long lFree = oStat.getFreeSpace( sDir );
    long lTotal = oStat.getTotalSpace( sDir );
    assertTrue( lFree > 0 );
    assertTrue( lFree <= lTotal );

    // A path that does not exist is expected to give 0, not throw.
    assertEquals( 0, oStat.getFreeSpace( sDir + "/no/such/path" ) );
    assertEquals( 0, oStat.getTotalSpace( sDir + "/no/such/path" ) );
  }
}
