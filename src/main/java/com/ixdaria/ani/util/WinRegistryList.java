package com.ixdaria.ani.util;

/**
 * Filled and read by the Windows library WinUtil32/WinUtil64 alone, which is not part of this repository.
 */
public class WinRegistryList {
}
