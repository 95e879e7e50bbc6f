package com.ixdaria.ani.util;

/**
 * Thrown by the Windows library WinUtil32/WinUtil64, which is not part of this repository.
 */
public class UtilException extends Exception {
	public static class AccountRestrictionException extends UtilException {
	}
}
