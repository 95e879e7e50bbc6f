/*
 * Prints which NixUtil this system gets, the OS version and whether the first argument's path is
 * backupable, then lists that path's entries, one per line.
 */
import com.ixdaria.ani.util.nix.NixFileList;
import com.ixdaria.ani.util.nix.NixUtil;

/**
 * Run from the project root after mvn -B verify:
 * java -Djava.library.path=target/native -cp target/classes examples/NixUtilExample.java PATH
 */
public class NixUtilExample {
	public static void main(String[] args) throws Exception {
		NixUtil nixUtil = NixUtil.getInstance();
		System.out.println("NixUtil: " + nixUtil.getClass().getName());
		System.out.println("OS version: " + nixUtil.getOSVersion());
		System.out.println("Backupable " + args[0] + ": " + nixUtil.isPathBackupable(args[0]));
		for (NixFileList.NixFile file : nixUtil.listFiles(args[0])) {
			// A link prints its target as getLinkAbsolutePath resolves it; a directory gets a
			// trailing slash.
			if (file.isLink()) {
				System.out.println(file.getName() + " -> " + nixUtil.getLinkAbsolutePath(file));
			} else {
				System.out.println(file.getName() + (file.isDirectory() ? "/" : ""));
			}
		}
	}
}
