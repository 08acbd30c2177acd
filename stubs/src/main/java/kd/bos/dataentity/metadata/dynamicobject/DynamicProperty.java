// Stand-in for the platform: a field of an entity, mapped to a table column, optionally a reference to another entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String column;
	private final String refEntity;

	public DynamicProperty(String name, String column, String refEntity) {
		this.name = name;
		this.column = column;
		this.refEntity = refEntity;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getColumn() {
		return column;
	}

	public String getRefEntity() {
		return refEntity;
	}
}
