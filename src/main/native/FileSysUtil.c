/*
 * libFileSysUtil: the native folder listing behind FolderIteratorNix, FolderIteratorMac and
 * FolderIteratorWin. The handle is the open DIR pointer.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static void throwIOException( JNIEnv *env, const char *sPath )
{
  char sMsg[4096];
  snprintf( sMsg, sizeof( sMsg ), "%s: %s", sPath, strerror( errno ) );
  jclass cls = ( *env )->FindClass( env, "java/io/IOException" );
  if ( cls != NULL )
    ( *env )->ThrowNew( env, cls, sMsg );
  else
    ;
}

/* The next entry's name, skipping "." and ".."; NULL at the end. */
static const char *readName( DIR *pDir )
{
  struct dirent *pEntry;
  while ( ( pEntry = readdir( pDir ) ) != NULL )
  {
    if ( strcmp( pEntry->d_name, "." ) != 0 && strcmp( pEntry->d_name, ".." ) != 0 )
      return pEntry->d_name;
    else
      ;
  }
  return NULL;
}

static jlong getFirstFile( JNIEnv *env, jstring jsRootDirPath, jobject sbFilename )
{
  const char *sPath = ( *env )->GetStringUTFChars( env, jsRootDirPath, NULL );
  if ( sPath == NULL )
    return -1;
  else
    ;

  DIR *pDir = opendir( sPath );
  if ( pDir == NULL )
  {
    throwIOException( env, sPath );
    ( *env )->ReleaseStringUTFChars( env, jsRootDirPath, sPath );
    return -1;
  }
  else
    ;
  ( *env )->ReleaseStringUTFChars( env, jsRootDirPath, sPath );

  const char *sName = readName( pDir );
  if ( sName == NULL )
  {
    closedir( pDir );
    return -1;
  }
  else
    ;

  jclass cls = ( *env )->GetObjectClass( env, sbFilename );
  jmethodID mid = ( *env )->GetMethodID( env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;" );
  jstring jsName = ( *env )->NewStringUTF( env, sName );
  if ( mid == NULL || jsName == NULL )
  {
    closedir( pDir );
    return -1;
  }
  else
    ;
  ( *env )->CallObjectMethod( env, sbFilename, mid, jsName );
  return ( jlong )( intptr_t )pDir;
}

/* At the end the folder is closed here, since the Java close() then does nothing. */
static jstring getNextFile( JNIEnv *env, jlong lHandle )
{
  DIR *pDir = ( DIR * )( intptr_t )lHandle;
  const char *sName = readName( pDir );
  if ( sName == NULL )
  {
    closedir( pDir );
    return NULL;
  }
  else
    ;
  return ( *env )->NewStringUTF( env, sName );
}

static void closeFileHandle( jlong lHandle )
{
  closedir( ( DIR * )( intptr_t )lHandle );
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorNix_getFirstFile( JNIEnv *env, jobject obj, jstring jsRootDirPath, jobject sbFilename )
{
  return getFirstFile( env, jsRootDirPath, sbFilename );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorNix_getNextFile( JNIEnv *env, jobject obj, jlong lHandle, jstring jsRootPath )
{
  return getNextFile( env, lHandle );
}

JNIEXPORT void JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorNix_closeFileHandle( JNIEnv *env, jobject obj, jlong lHandle )
{
  closeFileHandle( lHandle );
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorMac_getFirstFile( JNIEnv *env, jobject obj, jstring jsRootDirPath, jobject sbFilename )
{
  return getFirstFile( env, jsRootDirPath, sbFilename );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorMac_getNextFile( JNIEnv *env, jobject obj, jlong lHandle, jstring jsRootPath )
{
  return getNextFile( env, lHandle );
}

JNIEXPORT void JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorMac_closeFileHandle( JNIEnv *env, jobject obj, jlong lHandle )
{
  closeFileHandle( lHandle );
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorWin_getFirstFile( JNIEnv *env, jobject obj, jstring jsRootDirPath, jobject sbFilename )
{
  return getFirstFile( env, jsRootDirPath, sbFilename );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorWin_getNextFile( JNIEnv *env, jobject obj, jlong lHandle )
{
  return getNextFile( env, lHandle );
}

JNIEXPORT void JNICALL Java_com_ixdaria_ani_fsutil_FolderIteratorWin_closeFileHandle( JNIEnv *env, jobject obj, jlong lHandle )
{
  closeFileHandle( lHandle );
}
