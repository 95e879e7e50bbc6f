package com.ixdaria.ani.util.nix;

import java.util.ArrayList;

/**
 * The entries of one folder, as NixUtil.listFiles fills them in.
 */
public class NixFileList extends ArrayList<NixFileList.NixFile> {
	/**
	 * One entry's lstat: iMode is the whole st_mode, lLastModified in milliseconds, sLinkTarget
	 * the link's target as readlink gives it, null for a non-link.
	 */
	public static class NixFile {
		protected static final int S_IFMT = 0170000;
		protected static final int S_IFIFO = 0010000;
		protected static final int S_IFDIR = 0040000;
		protected static final int S_IFREG = 0100000;
		protected static final int S_IFLNK = 0120000;

		protected String sParent;
		protected String sName;
		protected int iMode;
		protected long lSize;
		protected long lLastModified;
		protected String sLinkTarget;

		public NixFile(String sParent, String sName, int iMode, long lSize, long lLastModified, String sLinkTarget) {
			this.sParent = sParent;
			this.sName = sName;
			this.iMode = iMode;
			this.lSize = lSize;
			this.lLastModified = lLastModified;
			this.sLinkTarget = sLinkTarget;
		}

		public String getParent() {
			return sParent;
		}

		public String getName() {
			return sName;
		}

		public int getMode() {
			return iMode;
		}

		public long length() {
			return lSize;
		}

		public long lastModified() {
			return lLastModified;
		}

		public boolean isLink() {
			return (iMode & S_IFMT) == S_IFLNK;
		}

		public boolean isDirectory() {
			return (iMode & S_IFMT) == S_IFDIR;
		}

		/**
		 * @return the target for a link, as NixUtil.getLinkAbsolutePath expects, else the parent
		 *         joined with the name.
		 */
		public String getCanonicalPath() {
			if (isLink()) {
				return sLinkTarget;
			}
			return sParent + "/" + sName;
		}
	}
}
