// Stand-in for the platform: toggles breakpoints on a compiled script program.
package kd.isc.iscb.util.debugger;

import kd.isc.iscb.util.script.Program;

public final class InlineScriptDebuggerAction {

	private InlineScriptDebuggerAction() {
	}

	public static void onAttachBreakpoint(Program program) {
		program.attachBreakpoint();
	}

	public static void onDetachBreakpoint(Program program) {
		program.detachBreakpoint();
	}
}
