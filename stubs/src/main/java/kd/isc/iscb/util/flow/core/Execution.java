// Stand-in for the platform: one execution of a node (or the root execution of a runtime): variables, properties, control.
package kd.isc.iscb.util.flow.core;

import java.util.List;

public interface Execution {

	String getId();

	/** The node of a node execution; the flow root for the root execution. */
	ProcessElement getDefine();

	FlowRuntime getRuntime();

	/** The root execution for node executions, null for the root. */
	Execution getParent();

	List<? extends Execution> getChildren();

	/** Id of the execution that led here, null where the runtime started. */
	String getPriorId();

	String getTransitionId();

	/** Flow variables live on the root execution and are seen from every execution. */
	Object get(String name);

	Object get(Variable variable);

	boolean set(String name, Object value);

	void setProperty(String name, Object value);

	Object getProperty(String name);

	void setTransientProperty(String name, Object value);

	Object getTransientProperty(String name);

	boolean isAppStarted();

	/** Ends this execution at its node: no further listeners, no outgoing transition. On the root it ends the runtime. */
	void stop();

	/** Marks the parked application as failed; the next FlowRuntime.resume() handles the error. */
	void appFailed(Throwable cause);
}
