// Stand-in for the platform: saves entity objects (insert or update by id; new ids for rows without one).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] objects) {
		EntityStore.save(objects);
		return objects;
	}
}
