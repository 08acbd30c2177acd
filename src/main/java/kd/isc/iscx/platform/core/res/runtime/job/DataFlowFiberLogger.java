/*
 * Formats every report the flow engine makes about a fiber as one line that starts with the fiber
 * runtime's id and the node definition. It always writes that line at warn level, whatever the
 * report is, with the throwable attached.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Logger;

/**
 * Writes the flow engine's reports on a fiber to the platform log, with the fiber and node.
 */
public class DataFlowFiberLogger implements Logger {
	private static final Log LOG = LogFactory.getLog(DataFlowFiberLogger.class);

	@Override
	public void log(Execution e, String message, Throwable error) {
		String text = "fiber " + e.getRuntime().getId() + ", node " + e.getDefine() + ": " + message;
		LOG.warn(text, error);
	}
}
