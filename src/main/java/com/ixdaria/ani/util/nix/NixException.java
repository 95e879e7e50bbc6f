package com.ixdaria.ani.util.nix;

public class NixException extends Exception {
	public NixException(String sMessage) {
		super(sMessage);
	}

	// the dynamic library behind a call can't be loaded
	public static class LoadDynamicLibraryExpt extends NixException {
		public LoadDynamicLibraryExpt(String sMessage) {
			super(sMessage);
		}
	}

	// a file's security context can't be read or set
	public static class SecurityContextExpt extends NixException {
		public SecurityContextExpt(String sMessage) {
			super(sMessage);
		}
	}
}
