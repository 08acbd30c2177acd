// Stand-in for the platform: a property bag of one entity row; answers "x_id" and dotted paths "x.name" through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, DynamicObject> refs = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	/** A plain property bag that is not backed by a table. */
	public DynamicObject(String name) {
		this(new DynamicObjectType(name, null));
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object get(IDataEntityProperty p) {
		return get(p.getName());
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			DynamicProperty p = type.getProperty(name);
			return p != null && p.getRefEntity() != null ? ref(name) : values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			String head = name.substring(0, dot);
			String rest = name.substring(dot + 1);
			if (isRef(head) && "id".equals(rest)) {
				return refId(head);
			}
			DynamicObject ref = isRef(head) ? ref(head) : null;
			return ref == null ? null : ref.get(rest);
		}
		if (name.endsWith("_id")) {
			String head = name.substring(0, name.length() - 3);
			if (isRef(head)) {
				return refId(head);
			}
		}
		return null;
	}

	public void set(String name, Object value) {
		if (type.getProperty(name) == null && name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
			name = name.substring(0, name.length() - 3);
		}
		if (!type.isStored() && type.getProperty(name) == null) {
			type.addProperty(new DynamicProperty(name, null, null));
		}
		values.put(name, value);
		refs.remove(name);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		return toLong(get(name));
	}

	public int getInt(String name) {
		return (int) toLong(get(name));
	}

	/** Raw values of the properties that were set or loaded (references as their ids). */
	public Map<String, Object> getValues() {
		return values;
	}

	private boolean isRef(String name) {
		DynamicProperty p = type.getProperty(name);
		return p != null && p.getRefEntity() != null || values.get(name) instanceof DynamicObject;
	}

	private long refId(String name) {
		return toLong(values.get(name));
	}

	private DynamicObject ref(String name) {
		Object v = values.get(name);
		if (v instanceof DynamicObject || v == null) {
			return (DynamicObject) v;
		}
		DynamicObject ref = refs.get(name);
		long id = toLong(v);
		if (ref == null && id != 0) {
			ref = EntityStore.loadById(type.getProperty(name).getRefEntity(), id);
			if (ref != null) {
				refs.put(name, ref);
			}
		}
		return ref;
	}

	public static long toLong(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getLong("id");
		}
		String s = v.toString().trim();
		if (s.isEmpty() || "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
			return "true".equalsIgnoreCase(s) ? 1 : 0;
		}
		return new BigDecimal(s).longValue();
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
