// Stand-in for the platform: names the event hub of a link (the link's number) under which its event bindings are kept.
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

public final class ConnectorUtil {

	private ConnectorUtil() {
	}

	public static String getIscHub(DynamicObject connectionConfig) {
		return connectionConfig.getString("number");
	}
}
