/*
 * libNixUtil: the Linux natives behind NixUtil's file calls and system facts. A file handle is the
 * file descriptor. libselinux is loaded at run time, so the build needs no SELinux headers.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/types.h>
#include <sys/utsname.h>
#include <unistd.h>

#define PATH_NOT_EXIST_SIZE 0
#define UNKNOWN_VALUE -1

/* Throws java.io.IOException naming sWhat and errno's text. */
static void throwIOException( JNIEnv *env, const char *sWhat )
{
  char sMsg[PATH_MAX + 256];
  snprintf( sMsg, sizeof( sMsg ), "%s: %s", sWhat, strerror( errno ) );
  jclass cls = ( *env )->FindClass( env, "java/io/IOException" );
  if ( cls != NULL )
    ( *env )->ThrowNew( env, cls, sMsg );
  else
    ;
}

static const char *getPath( JNIEnv *env, jstring jsPath )
{
  return jsPath == NULL ? NULL : ( *env )->GetStringUTFChars( env, jsPath, NULL );
}

static void releasePath( JNIEnv *env, jstring jsPath, const char *sPath )
{
  if ( sPath != NULL )
    ( *env )->ReleaseStringUTFChars( env, jsPath, sPath );
  else
    ;
}

/* lstat(2) of the path; 0 on success. A null path fails with EINVAL. */
static int lstatPath( JNIEnv *env, jstring jsPath, struct stat *pStat )
{
  const char *sPath = getPath( env, jsPath );
  int iRet = -1;
  if ( sPath != NULL )
    iRet = lstat( sPath, pStat );
  else
    errno = EINVAL;
  releasePath( env, jsPath, sPath );
  return iRet;
}

/* Whether lstat succeeds and gives the file type iType; a link is never followed. */
static jboolean isType( JNIEnv *env, jstring jsPath, mode_t iType )
{
  struct stat st;
  return lstatPath( env, jsPath, &st ) == 0 && ( st.st_mode & S_IFMT ) == iType;
}

#define TYPE_QUESTION( NAME, TYPE ) \
  JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_##NAME( JNIEnv *env, jobject obj, jstring jsPath ) \
  { \
    return isType( env, jsPath, TYPE ); \
  }

TYPE_QUESTION( isFileAFile, S_IFREG )
TYPE_QUESTION( isFileADir, S_IFDIR )
TYPE_QUESTION( isFileASocket, S_IFSOCK )
TYPE_QUESTION( isFileABlockDev, S_IFBLK )
TYPE_QUESTION( isFileACharDev, S_IFCHR )
TYPE_QUESTION( isFileANamedPipe, S_IFIFO )
TYPE_QUESTION( getIsPathFile, S_IFREG )
TYPE_QUESTION( getIsPathDir, S_IFDIR )
TYPE_QUESTION( getIsPathLink, S_IFLNK )
TYPE_QUESTION( getIsPathSocket, S_IFSOCK )
TYPE_QUESTION( getIsPathBlockDev, S_IFBLK )
TYPE_QUESTION( getIsPathCharDev, S_IFCHR )
TYPE_QUESTION( getIsPathNamedPipe, S_IFIFO )

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_isLink( JNIEnv *env, jobject obj, jstring jsPath )
{
  struct stat st;
  const char *sPath = getPath( env, jsPath );
  if ( sPath == NULL || lstat( sPath, &st ) != 0 )
  {
    throwIOException( env, sPath == NULL ? "null" : sPath );
    releasePath( env, jsPath, sPath );
    return JNI_FALSE;
  }
  else
    ;
  releasePath( env, jsPath, sPath );
  return S_ISLNK( st.st_mode );
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_isFileExist( JNIEnv *env, jobject obj, jstring jsPath )
{
  struct stat st;
  return lstatPath( env, jsPath, &st ) == 0;
}

/* readlink's target as a Java string, NULL for a non-link. */
static jstring readLink( JNIEnv *env, const char *sPath )
{
  char sTarget[PATH_MAX + 1];
  ssize_t iLen = readlink( sPath, sTarget, PATH_MAX );
  if ( iLen < 0 )
    return NULL;
  else
    ;
  sTarget[iLen] = '\0';
  return ( *env )->NewStringUTF( env, sTarget );
}

/* A NixFileList.NixFile from lstat of sPath, with sParent and sName as its parent and name; NULL when lstat fails. */
static jobject newNixFile( JNIEnv *env, const char *sParent, const char *sName, const char *sPath )
{
  struct stat st;
  if ( lstat( sPath, &st ) != 0 )
    return NULL;
  else
    ;

  jclass cls = ( *env )->FindClass( env, "com/ixdaria/ani/util/nix/NixFileList$NixFile" );
  if ( cls == NULL )
    return NULL;
  else
    ;
  jmethodID mid = ( *env )->GetMethodID( env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;IJJLjava/lang/String;)V" );
  if ( mid == NULL )
    return NULL;
  else
    ;

  jstring jsParent = sParent == NULL ? NULL : ( *env )->NewStringUTF( env, sParent );
  jstring jsName = ( *env )->NewStringUTF( env, sName );
  jstring jsTarget = S_ISLNK( st.st_mode ) ? readLink( env, sPath ) : NULL;
  jlong lLastModified = ( jlong )st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000;
  jobject oFile = ( *env )->NewObject( env, cls, mid, jsParent, jsName, ( jint )st.st_mode, ( jlong )st.st_size, lLastModified, jsTarget );
  ( *env )->DeleteLocalRef( env, cls );
  if ( jsParent != NULL )
    ( *env )->DeleteLocalRef( env, jsParent );
  else
    ;
  ( *env )->DeleteLocalRef( env, jsName );
  if ( jsTarget != NULL )
    ( *env )->DeleteLocalRef( env, jsTarget );
  else
    ;
  return oFile;
}

JNIEXPORT jobject JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getFileStat( JNIEnv *env, jobject obj, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  if ( sPath == NULL )
    return NULL;
  else
    ;

  /* the parent and name as java.io.File splits them: trailing slashes dropped, no parent without a slash */
  char sCopy[PATH_MAX + 1];
  snprintf( sCopy, sizeof( sCopy ), "%s", sPath );
  size_t iLen = strlen( sCopy );
  while ( iLen > 1 && sCopy[iLen - 1] == '/' )
    sCopy[--iLen] = '\0';
  char *sSlash = strrchr( sCopy, '/' );
  const char *sParent = NULL;
  const char *sName = sCopy;
  if ( sSlash != NULL && sSlash[1] != '\0' )
  {
    *sSlash = '\0';
    sParent = sSlash == sCopy ? "/" : sCopy;
    sName = sSlash + 1;
  }
  else
    ;

  jobject oFile = newNixFile( env, sParent, sName, sPath );
  if ( oFile == NULL && !( *env )->ExceptionCheck( env ) )
    throwIOException( env, sPath );
  else
    ;
  releasePath( env, jsPath, sPath );
  return oFile;
}

JNIEXPORT void JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_listFiles( JNIEnv *env, jobject obj, jobject oList, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  DIR *pDir = sPath == NULL ? NULL : opendir( sPath );
  if ( pDir == NULL )
  {
    releasePath( env, jsPath, sPath );
    return;
  }
  else
    ;

  jclass cls = ( *env )->GetObjectClass( env, oList );
  jmethodID midAdd = ( *env )->GetMethodID( env, cls, "add", "(Ljava/lang/Object;)Z" );
  struct dirent *pEntry;
  char sEntryPath[PATH_MAX + 1];
  while ( midAdd != NULL && ( pEntry = readdir( pDir ) ) != NULL )
  {
    if ( strcmp( pEntry->d_name, "." ) == 0 || strcmp( pEntry->d_name, ".." ) == 0 )
      continue;
    else
      ;
    snprintf( sEntryPath, sizeof( sEntryPath ), "%s/%s", sPath, pEntry->d_name );
    jobject oFile = newNixFile( env, sPath, pEntry->d_name, sEntryPath );
    if ( ( *env )->ExceptionCheck( env ) )
      break;
    else if ( oFile != NULL )
    {
      ( *env )->CallBooleanMethod( env, oList, midAdd, oFile );
      ( *env )->DeleteLocalRef( env, oFile );
    }
    else
      ;
  }
  closedir( pDir );
  releasePath( env, jsPath, sPath );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getTargetPath( JNIEnv *env, jobject obj, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  jstring jsTarget = sPath == NULL ? NULL : readLink( env, sPath );
  releasePath( env, jsPath, sPath );
  return jsTarget;
}

JNIEXPORT jbyte JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getFinalTargetType( JNIEnv *env, jobject obj, jstring jsPath )
{
  struct stat st;
  const char *sPath = getPath( env, jsPath );
  int iRet = sPath == NULL ? -1 : stat( sPath, &st );
  releasePath( env, jsPath, sPath );
  return iRet == 0 ? ( jbyte )( ( st.st_mode & S_IFMT ) >> 12 ) : -1;
}

/* stat(2) of the path, following links; throws IOException and returns -1 on failure. */
static int statOrThrow( JNIEnv *env, jstring jsPath, struct stat *pStat )
{
  const char *sPath = getPath( env, jsPath );
  if ( sPath == NULL || stat( sPath, pStat ) != 0 )
  {
    throwIOException( env, sPath == NULL ? "null" : sPath );
    releasePath( env, jsPath, sPath );
    return -1;
  }
  else
    ;
  releasePath( env, jsPath, sPath );
  return 0;
}

JNIEXPORT jint JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getUID( JNIEnv *env, jobject obj, jstring jsPath )
{
  struct stat st;
  return statOrThrow( env, jsPath, &st ) == 0 ? ( jint )st.st_uid : -1;
}

JNIEXPORT jint JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getGUID( JNIEnv *env, jobject obj, jstring jsPath )
{
  struct stat st;
  return statOrThrow( env, jsPath, &st ) == 0 ? ( jint )st.st_gid : -1;
}

JNIEXPORT jint JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getMode( JNIEnv *env, jobject obj, jstring jsPath )
{
  struct stat st;
  return statOrThrow( env, jsPath, &st ) == 0 ? ( jint )( st.st_mode & 07777 ) : -1;
}

JNIEXPORT void JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_setFileModePermission( JNIEnv *env, jobject obj, jstring jsPath, jint iUid, jint iGid, jint iMode )
{
  const char *sPath = getPath( env, jsPath );
  if ( sPath == NULL || chown( sPath, ( uid_t )iUid, ( gid_t )iGid ) != 0 || chmod( sPath, ( mode_t )iMode ) != 0 )
    throwIOException( env, sPath == NULL ? "null" : sPath );
  else
    ;
  releasePath( env, jsPath, sPath );
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_openFileN( JNIEnv *env, jobject obj, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  int iFd = sPath == NULL ? -1 : open( sPath, O_RDONLY );
  if ( iFd < 0 )
    throwIOException( env, sPath == NULL ? "null" : sPath );
  else
    ;
  releasePath( env, jsPath, sPath );
  return iFd;
}

JNIEXPORT jint JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_read( JNIEnv *env, jobject obj, jlong lHandle, jbyteArray baData, jint iOffset, jint iLength )
{
  if ( iLength <= 0 )
    return 0;
  else
    ;
  char *pBuf = malloc( iLength );
  if ( pBuf == NULL )
  {
    throwIOException( env, "read" );
    return -1;
  }
  else
    ;
  ssize_t iRead = read( ( int )lHandle, pBuf, iLength );
  if ( iRead < 0 )
    throwIOException( env, "read" );
  else if ( iRead > 0 )
    ( *env )->SetByteArrayRegion( env, baData, iOffset, ( jsize )iRead, ( jbyte * )pBuf );
  else
    iRead = -1;
  free( pBuf );
  return ( jint )iRead;
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_skip( JNIEnv *env, jobject obj, jlong lHandle, jlong lOffset )
{
  if ( lseek( ( int )lHandle, ( off_t )lOffset, SEEK_CUR ) < 0 )
    throwIOException( env, "skip" );
  else
    ;
  return lOffset;
}

JNIEXPORT void JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_closeFile( JNIEnv *env, jobject obj, jlong lHandle )
{
  if ( close( ( int )lHandle ) != 0 )
    throwIOException( env, "close" );
  else
    ;
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_mkdir( JNIEnv *env, jobject obj, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  jboolean bRet = sPath != NULL && mkdir( sPath, 0777 ) == 0;
  releasePath( env, jsPath, sPath );
  return bRet;
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_delete( JNIEnv *env, jobject obj, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  jboolean bRet = sPath != NULL && remove( sPath ) == 0;
  releasePath( env, jsPath, sPath );
  return bRet;
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_createNamedPipe( JNIEnv *env, jobject obj, jstring jsPath )
{
  const char *sPath = getPath( env, jsPath );
  jboolean bRet = sPath != NULL && mkfifo( sPath, 0666 ) == 0;
  releasePath( env, jsPath, sPath );
  return bRet;
}

/* A link at sDest pointing to sSource, as `ln -s sSource sDest` makes it. */
JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_createSymbolicLink( JNIEnv *env, jobject obj, jstring jsSource, jstring jsDest )
{
  const char *sSource = getPath( env, jsSource );
  const char *sDest = getPath( env, jsDest );
  jboolean bRet = sSource != NULL && sDest != NULL && symlink( sSource, sDest ) == 0;
  releasePath( env, jsSource, sSource );
  releasePath( env, jsDest, sDest );
  return bRet;
}

/* Free (bTotal false) or total bytes of the volume holding the path. */
static jlong getDiskSpace( JNIEnv *env, jstring jsPath, int bTotal )
{
  struct statvfs st;
  const char *sPath = getPath( env, jsPath );
  int iRet = sPath == NULL ? -1 : statvfs( sPath, &st );
  int iErr = errno;
  releasePath( env, jsPath, sPath );
  if ( iRet != 0 )
    return sPath != NULL && ( iErr == ENOENT || iErr == ENOTDIR ) ? PATH_NOT_EXIST_SIZE : UNKNOWN_VALUE;
  else
    ;
  return ( jlong )( bTotal ? st.f_blocks : st.f_bavail ) * ( jlong )st.f_frsize;
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getFreeDiskSpaceN( JNIEnv *env, jobject obj, jstring jsPath )
{
  return getDiskSpace( env, jsPath, 0 );
}

JNIEXPORT jlong JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getTotalDiskSpaceN( JNIEnv *env, jobject obj, jstring jsPath )
{
  return getDiskSpace( env, jsPath, 1 );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getWorkingDir( JNIEnv *env, jobject obj )
{
  char sDir[PATH_MAX + 1];
  return getcwd( sDir, sizeof( sDir ) ) == NULL ? NULL : ( *env )->NewStringUTF( env, sDir );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getVersionN( JNIEnv *env, jobject obj )
{
  struct utsname oName;
  if ( uname( &oName ) != 0 )
  {
    throwIOException( env, "uname" );
    return NULL;
  }
  else
    ;
  return ( *env )->NewStringUTF( env, oName.release );
}

/* The first line of a small file, trimmed, into sBuf; -1 when it can't be read. */
static int readLine( const char *sPath, char *sBuf, size_t iSize )
{
  FILE *pFile = fopen( sPath, "r" );
  if ( pFile == NULL )
    return -1;
  else
    ;
  if ( fgets( sBuf, iSize, pFile ) == NULL )
    sBuf[0] = '\0';
  else
    ;
  fclose( pFile );

  size_t iLen = strlen( sBuf );
  while ( iLen > 0 && isspace( ( unsigned char )sBuf[iLen - 1] ) )
    sBuf[--iLen] = '\0';
  size_t iStart = 0;
  while ( isspace( ( unsigned char )sBuf[iStart] ) )
    iStart++;
  memmove( sBuf, sBuf + iStart, iLen - iStart + 1 );
  return 0;
}

/* The file's content as a Java string; an IOException naming the file when it can't be read. */
static jstring readFileOrThrow( JNIEnv *env, const char *sPath )
{
  char sBuf[1024];
  if ( readLine( sPath, sBuf, sizeof( sBuf ) ) != 0 )
  {
    throwIOException( env, sPath );
    return NULL;
  }
  else
    ;
  return ( *env )->NewStringUTF( env, sBuf );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getSystemModelN( JNIEnv *env, jobject obj )
{
  return readFileOrThrow( env, "/sys/class/dmi/id/product_name" );
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getMotherboardUUIDN( JNIEnv *env, jobject obj )
{
  return readFileOrThrow( env, "/sys/class/dmi/id/product_uuid" );
}

/* Adds the serial of each disk under /sys/block that has a device; loop, ram and zram have none. */
JNIEXPORT void JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getHardDiskSerialNumberN( JNIEnv *env, jobject obj, jobject oInfo )
{
  DIR *pDir = opendir( "/sys/block" );
  if ( pDir == NULL )
  {
    throwIOException( env, "/sys/block" );
    return;
  }
  else
    ;

  jclass cls = ( *env )->GetObjectClass( env, oInfo );
  jmethodID mid = ( *env )->GetMethodID( env, cls, "addHardDiskSN", "(Ljava/lang/String;)V" );
  struct dirent *pEntry;
  char sPath[PATH_MAX];
  char sSerial[256];
  while ( mid != NULL && ( pEntry = readdir( pDir ) ) != NULL )
  {
    if ( pEntry->d_name[0] == '.' )
      continue;
    else
      ;
    snprintf( sPath, sizeof( sPath ), "/sys/block/%s/device", pEntry->d_name );
    if ( access( sPath, F_OK ) != 0 )
      continue;
    else
      ;
    snprintf( sPath, sizeof( sPath ), "/sys/block/%s/serial", pEntry->d_name );
    if ( readLine( sPath, sSerial, sizeof( sSerial ) ) != 0 )
    {
      snprintf( sPath, sizeof( sPath ), "/sys/block/%s/device/serial", pEntry->d_name );
      if ( readLine( sPath, sSerial, sizeof( sSerial ) ) != 0 )
        continue;
      else
        ;
    }
    else
      ;
    if ( sSerial[0] != '\0' )
    {
      jstring jsSerial = ( *env )->NewStringUTF( env, sSerial );
      ( *env )->CallVoidMethod( env, oInfo, mid, jsSerial );
      ( *env )->DeleteLocalRef( env, jsSerial );
      if ( ( *env )->ExceptionCheck( env ) )
        break;
      else
        ;
    }
    else
      ;
  }
  closedir( pDir );
}

/* libselinux, opened once; NULL when it can't be loaded. */
static void *getSELinux()
{
  static void *pLib = NULL;
  if ( pLib == NULL )
    pLib = dlopen( "libselinux.so.1", RTLD_LAZY );
  else
    ;
  return pLib;
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_isSELinuxSupportedN( JNIEnv *env, jobject obj )
{
  return getSELinux() != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_isSELinuxEnabledN( JNIEnv *env, jobject obj )
{
  void *pLib = getSELinux();
  int ( *pEnabled )( void ) = pLib == NULL ? NULL : ( int ( * )( void ) )dlsym( pLib, "is_selinux_enabled" );
  return pEnabled != NULL && pEnabled() > 0;
}

JNIEXPORT jstring JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_getSecurityContextN( JNIEnv *env, jobject obj, jstring jsPath )
{
  void *pLib = getSELinux();
  int ( *pGet )( const char *, char ** ) = pLib == NULL ? NULL : ( int ( * )( const char *, char ** ) )dlsym( pLib, "lgetfilecon" );
  void ( *pFree )( char * ) = pLib == NULL ? NULL : ( void ( * )( char * ) )dlsym( pLib, "freecon" );
  const char *sPath = getPath( env, jsPath );
  char *sContext = NULL;
  jstring jsContext = NULL;
  if ( pGet != NULL && pFree != NULL && sPath != NULL && pGet( sPath, &sContext ) >= 0 )
  {
    jsContext = ( *env )->NewStringUTF( env, sContext );
    pFree( sContext );
  }
  else
    ;
  releasePath( env, jsPath, sPath );
  return jsContext;
}

JNIEXPORT jboolean JNICALL Java_com_ixdaria_ani_util_nix_NixUtil_setSecurityContextN( JNIEnv *env, jobject obj, jstring jsPath, jstring jsContext )
{
  void *pLib = getSELinux();
  int ( *pSet )( const char *, const char * ) = pLib == NULL ? NULL : ( int ( * )( const char *, const char * ) )dlsym( pLib, "lsetfilecon" );
  const char *sPath = getPath( env, jsPath );
  const char *sContext = getPath( env, jsContext );
  jboolean bRet = pSet != NULL && sPath != NULL && sContext != NULL && pSet( sPath, sContext ) == 0;
  releasePath( env, jsPath, sPath );
  releasePath( env, jsContext, sContext );
  return bRet;
}
