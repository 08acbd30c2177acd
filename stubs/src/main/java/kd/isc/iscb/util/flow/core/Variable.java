// Stand-in for the platform: a declared flow variable (name and data type).
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

public final class Variable {

	private final String name;
	private final DataType type;

	Variable(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}
