// Stand-in for the platform: a declared flow variable (name, title, data type, attributes).
package kd.isc.iscb.util.flow.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public final class Variable {

	private final String id;
	private final String name;
	private final String title;
	private final DataType type;
	private final Map<String, Object> attributes;

	Variable(String id, String name, String title, DataType type, Map<String, Object> attributes) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.type = type;
		this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public DataType getDataType() {
		return type;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
