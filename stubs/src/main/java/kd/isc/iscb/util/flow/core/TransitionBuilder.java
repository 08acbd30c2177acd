// Stand-in for the platform: declares a transition while the flow is built.
package kd.isc.iscb.util.flow.core;

public final class TransitionBuilder {

	final String id;
	final String title;
	final String from;
	final String to;
	final Transition.Type type;
	Condition condition;

	TransitionBuilder(String id, String title, String from, String to, Transition.Type type) {
		this.id = id;
		this.title = title;
		this.from = from;
		this.to = to;
		this.type = type;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
