// Stand-in for the platform: a built transition between two nodes, with its type and optional condition.
package kd.isc.iscb.util.flow.core;

public final class Transition {

	public enum Type {
		NORMAL, ERROR, COMPENSATION
	}

	private final String id;
	private final String title;
	private final Node source;
	private final Node target;
	private final Type type;
	private final Condition condition;

	Transition(String id, String title, Node source, Node target, Type type, Condition condition) {
		this.id = id;
		this.title = title;
		this.source = source;
		this.target = target;
		this.type = type;
		this.condition = condition;
	}

	public String getId() {
		return id;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}

	public Type getType() {
		return type;
	}

	boolean accepts(Execution e) {
		return condition == null || condition.test(e);
	}

	@Override
	public String toString() {
		return title;
	}
}
