// Stand-in for the platform: an entity type (name, table, properties) as read from the entity metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	private final String name;
	private final String table;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, DynamicProperty> byName = new HashMap<>();
	private final Map<String, DynamicProperty> byColumn = new HashMap<>();

	/** table is null for a plain property bag that is not stored. */
	public DynamicObjectType(String name, String table) {
		this.name = name;
		this.table = table;
	}

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return byName.get(name);
	}

	public DynamicProperty getPropertyByColumn(String column) {
		return byColumn.get(column.toLowerCase());
	}

	public synchronized void addProperty(DynamicProperty p) {
		if (byName.putIfAbsent(p.getName(), p) == null) {
			properties.add(p);
			if (p.getColumn() != null) {
				byColumn.put(p.getColumn().toLowerCase(), p);
			}
		}
	}

	public boolean isStored() {
		return table != null;
	}
}
