// Stand-in for the platform: decides after a node's application ran whether its execution parks until FlowRuntime.inject.
package kd.isc.iscb.util.flow.core;

public interface Callback {

	/** true parks the execution: ON_SUSPENED fires and resume() returns until inject(e.getId(), value) or appFailed. */
	boolean await(Execution e);
}
