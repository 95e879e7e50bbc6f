package com.ixdaria.ani.fsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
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
    oDir = tmp.newFolder( "dir" );
    new File( oDir, "a.txt" ).createNewFile();
    new File( oDir, "b" ).createNewFile();
    new File( oDir, "sub" ).mkdir();
    new File( oDir, "sub/child" ).createNewFile();
  }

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
    assertEquals( new HashSet<String>( Arrays.asList( "a.txt", "b", "sub" ) ), names( oIterator ) );
    assertEmpty( oIterator );
    assertEmpty( FolderIterator.getInstance( tmp.newFolder( "empty" ).getPath(), true ) );
    assertEmpty( FolderIterator.getInstance( oDir + "/missing", true ) );
  }
}
