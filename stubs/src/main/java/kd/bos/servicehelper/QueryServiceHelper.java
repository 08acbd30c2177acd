// Stand-in for the platform: queries rows of an entity from the platform store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/** Matching rows ordered by orderBy ("field [desc], ..."), at most top rows when top > 0. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(EntityStore.query(entity, filters, orderBy, top));
		return rows;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !EntityStore.query(entity, filters, null, 1).isEmpty();
	}
}
