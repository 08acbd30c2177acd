/*
 * Data model resource that adds the name of its backing table, read once from the details when the
 * resource is parsed. DataQuery.invoke requires its output model to be of this type and queries
 * that table.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * Data model backed by one database table (details: table_name, plus the fields of the model).
 */
public class DataTable extends AbstractDataModel {
	private final String tableName;

	private DataTable(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.tableName = D.s(details.get("table_name"));
	}

	public String getTableName() {
		return tableName;
	}

	public static class DataTableParser extends ResourceType {
		public DataTableParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataTable(id, number, name, this, details);
		}

		/**
		 * Marks this kind as extensible, unlike the ResourceType default.
		 */
		@Override
		public boolean isExtensible() {
			return true;
		}
	}
}
