package com.ixdaria.ani.util;

import java.util.ArrayList;

/**
 * Facts about this computer that the native utilities fill in.
 */
public class ComputerInfo {
	protected ArrayList<String> hardDiskSNs = new ArrayList<String>();

	public void addHardDiskSN(String sSerialNumber) {
		hardDiskSNs.add(sSerialNumber);
	}

	public ArrayList<String> getHardDiskSNs() {
		return hardDiskSNs;
	}
}
