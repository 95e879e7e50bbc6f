package com.ixdaria.ani.util.nix;

/**
 * NixUtil without the native library, for systems it does not support.
 */
public class DefaultUtil extends NixUtil {
	public DefaultUtil() {
		super(false);
	}
}
