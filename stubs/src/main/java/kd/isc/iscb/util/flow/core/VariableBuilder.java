// Stand-in for the platform: declares a flow variable while the flow is built.
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public final class VariableBuilder {

	private final String name;
	private final DataType type;
	private final Map<String, Object> attributes = new HashMap<>();

	VariableBuilder(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public VariableBuilder setAttribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	public String getName() {
		return name;
	}

	Variable build() {
		return new Variable(name, type);
	}
}
