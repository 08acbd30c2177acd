// Stand-in for the platform: the id of this server instance (host name and process id).
package kd.isc.iscb.util.misc;

import java.net.InetAddress;

public final class NetUtil {

	private static final String SERVER_ID = init();

	private NetUtil() {
	}

	private static String init() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			host = "localhost";
		}
		return host + "#" + ProcessHandle.current().pid();
	}

	public static String getServerId() {
		return SERVER_ID;
	}
}
