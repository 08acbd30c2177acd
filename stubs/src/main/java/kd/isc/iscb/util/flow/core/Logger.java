// Stand-in for the platform: receives the engine's reports on a flow runtime (an application error routed to an error edge).
package kd.isc.iscb.util.flow.core;

public interface Logger {

	void log(Execution e, String message, Throwable error);
}
