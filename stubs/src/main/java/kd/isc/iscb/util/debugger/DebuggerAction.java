// Stand-in for the platform: what a node or resource does when a debugger breakpoint is attached or detached.
package kd.isc.iscb.util.debugger;

public interface DebuggerAction {

	void onAttachBreakpoint();

	void onDetachBreakpoint();
}
