/*
 * Runs a ScriptMapping as a flow node. The base class opens the connections, and this class passes
 * the current fiber task's stream into the mapping. Debugger breakpoint attach and detach are
 * forwarded to the mapping's compiled script.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class ScriptMappingApplication extends AbstractMappingApplication implements DebuggerAction {
	private final ScriptMapping mapping;

	protected ScriptMappingApplication(ScriptMapping res, Connector $src, Connector $tar) {
		super(res, $src, $tar);
		this.mapping = res;
	}

	/**
	 * The variables every mapping script sees: the source and target connections.
	 */
	public static Map<String, Object> createMappingContext(ConnectionWrapper $src, ConnectionWrapper $tar) {
		// Built new on every call, so each script run gets its own variable map holding the two
		// connections.
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$src", $src);
		ctx.put("$tar", $tar);
		return ctx;
	}

	@Override
	protected void doMapping(Execution e, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
		// The stream comes from the fiber task running this execution, so the script sees that
		// stream's context.
		mapping.doMapping(FiberTask.getCurrentTask(e).getStream(), $src, $tar, src, tar);
	}

	@Override
	public void onAttachBreakpoint() {
		// The script is shared by all rows of the mapping, so a breakpoint applies to every row
		// until detached.
		mapping.getScript().onAttachBreakpoint();
	}

	@Override
	public void onDetachBreakpoint() {
		mapping.getScript().onDetachBreakpoint();
	}
}
