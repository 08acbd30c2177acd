/*
 * Contract for a resource that can run as a data flow node. DataFlowParser calls build to
 * configure the node, reads isFiberTerminal to flag terminal nodes, and declares variables from
 * getInput and getOutput. Testing is off by default: supportsTest returns false and test throws
 * UnsupportedOperationException.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

public interface DataHandler {
	void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> cmap,
			  boolean batchMode);

	boolean isFiberTerminal();

	List<SystemInfo> requiredConnectors();

	AbstractDataModel getInput();

	AbstractDataModel getOutput();

	long getId();

	String getName();

	String getNumber();

	default boolean supportsTest() {
		return false;
	}

	default Object test(Object input, Map<String, Connector> cmap) throws Exception {
		throw new UnsupportedOperationException();
	}
}
