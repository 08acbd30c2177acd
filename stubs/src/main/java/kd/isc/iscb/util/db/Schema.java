// Stand-in for the platform: a named set of columns of a database table or view, looked up by name in any letter case.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public class Schema {

	private final String name;
	private final String quotedName;
	private final Map<String, Column> columns = new LinkedHashMap<>();

	public Schema(String name, String quotedName, List<Column> columns) {
		this.name = name;
		this.quotedName = quotedName;
		for (Column c : columns) {
			this.columns.put(c.getName().toLowerCase(), c);
		}
	}

	public String getName() {
		return name;
	}

	public String getQuotedName() {
		return quotedName;
	}

	public Column findField(String name) {
		return name == null ? null : columns.get(name.toLowerCase());
	}

	public boolean hasField(String name) {
		return findField(name) != null;
	}

	public Column getField(String name) {
		Column c = findField(name);
		if (c == null) {
			throw new IscBizException("Column " + name + " not found in " + this.name + ".");
		}
		return c;
	}

	@Override
	public String toString() {
		return name;
	}
}
