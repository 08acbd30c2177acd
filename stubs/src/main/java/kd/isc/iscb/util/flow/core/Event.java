// Stand-in for the platform: the events a listener can be bound to.
package kd.isc.iscb.util.flow.core;

public enum Event {
	ON_READY, ON_APP_COMPLETED, ON_COMPLETED, ON_SUSPENED, ON_RESUMED, ON_TERMINATED
}
