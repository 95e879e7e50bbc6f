package com.ixdaria.ani.util.nix;

/**
 * A file opened by NixUtil.openFile; pass it to NixUtil.closeFile when done.
 */
public class NixFileHandle {
	public long lHandle;

	public NixFileHandle(long lHandle) {
		this.lHandle = lHandle;
	}
}
