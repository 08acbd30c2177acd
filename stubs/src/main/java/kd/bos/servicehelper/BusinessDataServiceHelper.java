// Stand-in for the platform: loads and creates entity objects through the platform store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/** The row with this primary key, or null. */
	public static DynamicObject loadSingle(Object pk, String entity) {
		return EntityStore.loadById(entity, pk);
	}

	/**
	 * selectProperties is ignored here; the platform loads only those properties.
	 */
	public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
		return EntityStore.loadById(entity, pk);
	}

	/** The first matching row, or null. */
	public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
		List<DynamicObject> list = EntityStore.query(entity, filters, null, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
		return EntityStore.query(entity, filters, null, 0).toArray(new DynamicObject[0]);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return EntityStore.newObject(entity);
	}
}
