// Stand-in for the platform: kinds of listeners that bind to business events of an external system.
package kd.isc.iscb.util.connector;

public final class EventBindingUtil {

	private EventBindingUtil() {
	}

	public enum TriggerType {
		DataFlowTrigger
	}
}
