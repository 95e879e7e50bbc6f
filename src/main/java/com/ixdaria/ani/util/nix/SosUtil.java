/*
 * Subclass whose OS version, system model, CPU model and disk serial queries go to its own private
 * native methods, trimming the returned strings; the motherboard UUID is always empty.
 */
package com.ixdaria.ani.util.nix;

import com.ixdaria.ani.util.ComputerInfo;

import java.io.IOException;

public class SosUtil extends NixUtil {
	// this is a solaris specific function
	private native String getVersionN() throws IOException;
	private native String getSystemModelN() throws IOException;
	private native String getCpuModelN() throws IOException;
	private native void getHardDiskSerialNumberN(ComputerInfo computerInfo) throws IOException;
	
	public SosUtil(boolean useNativeMethod)
	{
		// The parent loads the native library only when the flag is true.
		super(useNativeMethod);
	}
	
	@Override
	public String getOSVersion() throws IOException {
		return getVersionN().trim();
	}

	@Override
    public String getSystemModel() throws IOException {
    	return getSystemModelN().trim();
    }
	
	@Override
    public String getCpuModel() throws IOException {
    	// Unlike the parent, which reads a boot log, this takes one native string.
    	return getCpuModelN().trim();
    }
	
	@Override
	public void getHardDiskSN(ComputerInfo computerInfo) throws IOException {
		getHardDiskSerialNumberN(computerInfo);
	}

	@Override
	public String getMotherboardUUID() throws IOException {
		return "";
	}

}
