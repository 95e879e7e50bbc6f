package com.ixdaria.ani.util.nix;

/**
 * NixUtil on Linux, through the native library.
 */
public class LinuxUtil extends NixUtil {
	protected LinuxUtil() throws java.lang.UnsatisfiedLinkError, SecurityException {
		super(true);
	}
}
