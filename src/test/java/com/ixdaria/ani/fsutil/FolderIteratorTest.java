/*
 * Tests FolderIterator and its Nix, Mac and Win forms against one folder of two files and a
 * subfolder holding one child. Each listing must give the three top-level names in any order and
 * then be exhausted, with hasNext false and next throwing NoSuchElementException. Empty and
 * missing folders must list nothing, a listing closed halfway must not stop a later one, and main
 * must count the child too.
 */
package com.ixdaria.ani.fsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderIteratorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File oDir;

  @Before
  public void setUp() throws Exception
  {
    // sub/child is one level down, so the listings must leave it out, while main's count includes
    // it.
    oDir = tmp.newFolder( "dir" );
    new File( oDir, "a.txt" ).createNewFile();
    new File( oDir, "b" ).createNewFile();
    new File( oDir, "sub" ).mkdir();
    new File( oDir, "sub/child" ).createNewFile();
  }

  private final Set<String> oExpected = new HashSet<String>( Arrays.asList( "a.txt", "b", "sub" ) );

  /**
   * Drains the iterator into a set, so the order of entries is not checked.
   */
  static Set<String> names( FolderIterator<String> oIterator )
  {
    Set<String> oNames = new HashSet<String>();
    while ( oIterator.hasNext() )
      oNames.add( oIterator.next() );
    return oNames;
  }

  static void assertEmpty( FolderIterator<String> oIterator )
  {
    assertFalse( oIterator.hasNext() );
    // Past the end, next must throw NoSuchElementException; the empty catch is the passing path.
    try
    {
      oIterator.next();
      throw new AssertionError( "next() past the end returned" );
    }
    catch ( NoSuchElementException e )
    {
    }
  }

  @Test
  public void javaListingGivesEntryNames() throws Exception
  {
    FolderIterator<String> oIterator = FolderIterator.getInstance( oDir.getPath(), true );
    assertEquals( oExpected, names( oIterator ) );
    assertEmpty( oIterator );
    assertEmpty( FolderIterator.getInstance( tmp.newFolder( "empty" ).getPath(), true ) );
    // A missing folder is expected to give an empty iterator rather than throw.
    assertEmpty( FolderIterator.getInstance( oDir + "/missing", true ) );
  }

  @Test
  public void nativeListingGivesEntryNames() throws Exception
  {
    FolderIterator<String> oIterator = FolderIterator.getInstance( oDir.getPath() );
    // The one-argument getInstance is expected to give FolderIteratorNix here.
    assertTrue( oIterator instanceof FolderIteratorNix );
    assertEquals( oExpected, names( oIterator ) );
    assertEmpty( oIterator );
    assertEmpty( FolderIterator.getInstance( tmp.newFolder( "empty" ).getPath() ) );
    assertEmpty( FolderIterator.getInstance( oDir + "/missing" ) );
  }

  @Test
  public void listingClosedHalfwayThenListedAgain() throws Exception
  {
    FolderIterator<String> oIterator = FolderIterator.getInstance( oDir.getPath() );
    assertTrue( oIterator.hasNext() );
    oIterator.next();
    // Closing after one entry, then listing again, must still give all three names.
    oIterator.close();
    assertEquals( oExpected, names( FolderIterator.getInstance( oDir.getPath() ) ) );
  }

  @Test
  public void nextWithoutHasNextGivesEveryEntry() throws Exception
  {
    FolderIterator<String> oNix = FolderIterator.getInstance( oDir.getPath() );
    for ( FolderIterator<String> oIterator : Arrays.asList( oNix, new FolderIteratorMac( oDir.getPath() ) ) )
    {
      Set<String> oNames = new HashSet<String>();
      // Exactly three next calls, with no hasNext before them, must give the three distinct names.
      for ( int i = 0; i < oExpected.size(); i++ )
        oNames.add( oIterator.next() );
      assertEquals( oExpected, oNames );
      assertEmpty( oIterator );
    }
  }

  @Test
  public void macAndWinListTheSameNames() throws Exception
  {
    assertEquals( oExpected, names( new FolderIteratorMac( oDir.getPath() ) ) );
    assertEquals( oExpected, names( new FolderIteratorWin( oDir.getPath() ) ) );
  }

  @Test
  public void mainCountsEntriesAndChildren() throws Exception
  {
    PrintStream oOut = System.out;
    ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in the finally, so main's output can be
    // searched.
    System.setOut( new PrintStream( oBytes, true ) );
    try
    {
      FolderIterator.main( new String[] { oDir.getPath() } );
    }
    finally
    {
      System.setOut( oOut );
    }
    // 4 is the three top-level entries plus sub/child; the whole output serves as the failure
    // message.
    assertTrue( oBytes.toString(), oBytes.toString().contains( "Number of files = 4" ) );
  }
}
