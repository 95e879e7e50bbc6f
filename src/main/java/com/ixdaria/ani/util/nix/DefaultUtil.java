package com.ixdaria.ani.util.nix;

import static com.ixdaria.ani.util.nix.NixFileList.NixFile.S_IFDIR;
import static com.ixdaria.ani.util.nix.NixFileList.NixFile.S_IFIFO;
import static com.ixdaria.ani.util.nix.NixFileList.NixFile.S_IFLNK;
import static com.ixdaria.ani.util.nix.NixFileList.NixFile.S_IFMT;
import static com.ixdaria.ani.util.nix.NixFileList.NixFile.S_IFREG;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;

/**
 * NixUtil without the native library, for systems it does not support. Overrides in plain Java
 * the natives that NixUtil's own methods call, answering as the Linux natives do; the others stay
 * with the native library.
 */
public class DefaultUtil extends NixUtil {

	// the files opened by openFileN, by handle, until closeFile
	private final Map<Long, InputStream> openFiles = new HashMap<Long, InputStream>();
	private long lNextHandle = 0;

	public DefaultUtil() {
		super(false);
	}

	/**
	 * st_mode of the path, as stat, or lstat when bFollowLinks is false; an empty path does not exist.
	 */
	protected static int getStatMode(String fpath, boolean bFollowLinks) throws IOException {
		if ("".equals(fpath)) {
			throw new NoSuchFileException(fpath);
		}
		LinkOption[] options = bFollowLinks ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
		return (Integer) Files.getAttribute(Paths.get(fpath), "unix:mode", options);
	}

	private static boolean isType(String fpath, int iType) {
		try {
			return (getStatMode(fpath, false) & S_IFMT) == iType;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isFileExist(String fpath) {
		try {
			getStatMode(fpath, false);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isFileADir(String fpath) {
		return isType(fpath, S_IFDIR);
	}

	@Override
	public boolean isFileAFile(String fpath) {
		return isType(fpath, S_IFREG);
	}

	@Override
	public boolean isFileANamedPipe(String fpath) {
		return isType(fpath, S_IFIFO);
	}

	@Override
	public boolean isLink(String fpath) throws IOException {
		return (getStatMode(fpath, false) & S_IFMT) == S_IFLNK;
	}

	@Override
	public boolean mkdir(String path) throws SecurityException {
		return new File(path).mkdir();
	}

	@Override
	public int getUID(String fpath) throws IOException {
		return (Integer) Files.getAttribute(Paths.get(fpath), "unix:uid");
	}

	@Override
	public int getGUID(String fpath) throws IOException {
		return (Integer) Files.getAttribute(Paths.get(fpath), "unix:gid");
	}

	@Override
	public int getMode(String fpath) throws IOException {
		return getStatMode(fpath, true) & 07777;
	}

	@Override
	public void setFileModePermission(String fpath, int uid, int guid, int mode) throws IOException {
		Path path = Paths.get(fpath);
		Files.setAttribute(path, "unix:uid", uid);
		Files.setAttribute(path, "unix:gid", guid);
		Files.setAttribute(path, "unix:mode", mode);
	}

	@Override
	protected synchronized long openFileN(String fpath) throws IOException {
		InputStream in = new FileInputStream(fpath);
		openFiles.put(++lNextHandle, in);
		return lNextHandle;
	}

	private synchronized InputStream getOpenFile(long lHandle) throws IOException {
		InputStream in = openFiles.get(lHandle);
		if (in == null) {
			throw new IOException("[DefaultUtil] No open file for handle " + lHandle);
		}
		return in;
	}

	@Override
	public int read(long lHandle, byte[] bData, int nOffset, int nLength) throws IOException {
		return getOpenFile(lHandle).read(bData, nOffset, nLength);
	}

	@Override
	public long skip(long lHandle, long lOffset) throws IOException {
		return getOpenFile(lHandle).skip(lOffset);
	}

	@Override
	public void closeFile(long lHandle) throws IOException {
		InputStream in = getOpenFile(lHandle);
		synchronized (this) {
			openFiles.remove(lHandle);
		}
		in.close();
	}

	/**
	 * One NixFile per entry, from lstat, as the native gives it; a folder that can't be read leaves
	 * the list empty.
	 */
	@Override
	public void listFiles(NixFileList list, String path) {
		String[] asNames = new File(path).list();
		if (asNames == null) {
			return;
		}
		for (String sName : asNames) {
			try {
				Path entry = Paths.get(path, sName);
				Map<String, Object> attrs = Files.readAttributes(entry, "unix:mode,size,lastModifiedTime", LinkOption.NOFOLLOW_LINKS);
				int iMode = (Integer) attrs.get("mode");
				String sLinkTarget = (iMode & S_IFMT) == S_IFLNK ? Files.readSymbolicLink(entry).toString() : null;
				list.add(new NixFileList.NixFile(path, sName, iMode, (Long) attrs.get("size"), ((FileTime) attrs.get("lastModifiedTime")).toMillis(), sLinkTarget));
			} catch (IOException e) {
				// an entry that can't be examined is left out, as the native does
			}
		}
	}

	@Override
	public String getOSVersion() throws IOException {
		return System.getProperty("os.version");
	}
}
