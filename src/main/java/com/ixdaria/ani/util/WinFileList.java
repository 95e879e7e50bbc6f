package com.ixdaria.ani.util;

import java.util.ArrayList;

/**
 * Filled by the Windows library WinUtil32/WinUtil64 alone, which is not part of this repository.
 */
public class WinFileList extends ArrayList<WinFileList.WinFile> {
	public static class WinFile {
	}
}
