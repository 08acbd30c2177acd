/*
 * Turns a stream's debug value into a set of breakpoint node ids stored on the fiber runtime.
 * While each listed node runs, its application is told to attach a breakpoint, and afterwards to
 * detach it. prepareDebugger must run on the fiber before its nodes start, because attach and
 * detach find nothing otherwise.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.HashSet;
import java.util.Set;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Debug runs: a stream created with a debug value runs single-threaded; its value lists the node
 * ids (comma separated) whose scripts get a breakpoint while the node runs.
 */
public class FiberUtil {

	public static boolean isDebug(DataStream stream) {
		return !StringUtil.isEmpty(stream.getDebug());
	}

	public static void prepareDebugger(FlowRuntime fiber, DataStream stream) {
		if (isDebug(stream)) {
			Set<String> breakpoints = new HashSet<String>();
			// Each comma-separated entry is trimmed, so "3, 7" gives the ids 3 and 7.
			for (String s : stream.getDebug().split(",")) {
				breakpoints.add(s.trim());
			}
			fiber.setTransientProperty("$breakpoints", breakpoints);
		}
	}

	public static void attachBreakpoint(Execution e) {
		DebuggerAction action = getDebuggerAction(e);
		if (action != null) {
			action.onAttachBreakpoint();
		}
	}

	public static void detachBreakpoint(Execution e) {
		DebuggerAction action = getDebuggerAction(e);
		if (action != null) {
			action.onDetachBreakpoint();
		}
	}

	@SuppressWarnings("unchecked")
	private static DebuggerAction getDebuggerAction(Execution e) {
		Set<String> breakpoints = (Set<String>) e.getRuntime().getTransientProperty("$breakpoints");
		// A node that is not in the set, a definition that is not a Node, or an application that
		// is not a DebuggerAction all yield null, which makes attach and detach do nothing.
		if (breakpoints != null && breakpoints.contains(e.getDefine().getId()) && e.getDefine() instanceof Node) {
			Object app = ((Node) e.getDefine()).getApplication();
			return app instanceof DebuggerAction ? (DebuggerAction) app : null;
		}
		return null;
	}
}
