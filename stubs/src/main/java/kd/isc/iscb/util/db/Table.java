// Stand-in for the platform: a database table with its columns and primary key, read from JDBC metadata.
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

public class Table extends Schema {

	private final List<Column> primaryKeys = new ArrayList<>();

	public Table(String name, String quotedName, List<Column> columns) {
		super(name, quotedName, columns);
		for (Column c : columns) {
			if (c.isPrimaryKey()) {
				primaryKeys.add(c);
			}
		}
	}

	public List<Column> getPrimaryKeys() {
		return primaryKeys;
	}

	public Column getPrimaryKey() {
		return primaryKeys.isEmpty() ? null : primaryKeys.get(0);
	}

	public String getPrimaryKeyName() {
		Column pk = getPrimaryKey();
		return pk == null ? null : pk.getName();
	}
}
