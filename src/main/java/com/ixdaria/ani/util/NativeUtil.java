package com.ixdaria.ani.util;

/**
 * The drive and console calls a platform's native utility offers.
 */
public interface NativeUtil {
	public char getConsoleChar();

	public String[] getLogicalDrives();

	public long getFreeDiskSpace(String drive);

	public long getTotalDiskSpace(String drive);

	public int getDriveType(String drive);

	public String getVolumeLabel(String drive);

	public boolean setVolumeLabel(String drive, String label);

	public String getUNC(String path);
}
