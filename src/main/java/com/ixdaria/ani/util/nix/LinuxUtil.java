package com.ixdaria.ani.util.nix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * NixUtil on Linux, through the native library.
 */
public class LinuxUtil extends NixUtil {
	protected LinuxUtil() throws java.lang.UnsatisfiedLinkError, SecurityException {
		super(true);
	}

	/**
	 * One entry per processor of /proc/cpuinfo, its ID from the "processor" line and its name from
	 * the "model name" line, null where there is none. A missing file throws IOException.
	 */
	@Override
	protected ArrayList<? extends CpuModel> getCpuModelList() throws IOException {
		File file = new File("/proc/cpuinfo");

		if (!file.exists()) {
			throw new IOException("[LinuxUtil.getCpuModelList] \"" + file.getPath() + "\" not found.");
		}

		ArrayList<CpuModel> currentList = new ArrayList<CpuModel>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String sLine = null;
			CpuModel cpuModel = null;
			while ((sLine = reader.readLine()) != null) {
				if (sLine.startsWith("processor")) {
					cpuModel = new CpuModel(getValue(sLine), null);
					currentList.add(cpuModel);
				} else if (sLine.startsWith("model name") && cpuModel != null) {
					cpuModel.setModelName(getValue(sLine));
				}
			}
		} finally {
			reader.close();
		}

		return currentList;
	}

	/**
	 * @return the SELinux security context of the file, or "" where SELinux is not enabled.
	 */
	@Override
	public String getSecurityContext(String fpath) throws NixException.LoadDynamicLibraryExpt, NixException.SecurityContextExpt {
		if (!isSELinuxSupportedN()) {
			throw new NixException.LoadDynamicLibraryExpt("[LinuxUtil.getSecurityContext] libselinux cannot be loaded.");
		}
		if (!isSELinuxEnabledN()) {
			return "";
		}
		String sContext = getSecurityContextN(fpath);
		if (sContext == null) {
			throw new NixException.SecurityContextExpt("[LinuxUtil.getSecurityContext] Cannot get the security context of " + fpath);
		}
		return sContext;
	}

	/**
	 * Sets the SELinux security context of the file; does nothing where SELinux is not enabled.
	 */
	@Override
	public void setSecurityContext(String fpath, String sContext) throws NixException.LoadDynamicLibraryExpt, NixException.SecurityContextExpt {
		if (!isSELinuxSupportedN()) {
			throw new NixException.LoadDynamicLibraryExpt("[LinuxUtil.setSecurityContext] libselinux cannot be loaded.");
		}
		if (isSELinuxEnabledN() && !setSecurityContextN(fpath, sContext)) {
			throw new NixException.SecurityContextExpt("[LinuxUtil.setSecurityContext] Cannot set the security context of " + fpath + " to " + sContext);
		}
	}
}
