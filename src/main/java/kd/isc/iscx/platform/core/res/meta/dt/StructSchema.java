/*
 * Data type for a record made of named fields, and the lookup structure over those fields. Both
 * constructors build a name-to-field map, reject duplicate names, and then record the primary-key
 * fields. A single primary key is kept only when exactly one field is marked. findField resolves
 * dotted paths through nested structures, references and multi-language text, and queryEntriesKey
 * collects every ENTRIES field under its dotted path. narrow copies a map or a DynamicObject into
 * a StructValue bound to this schema; forSave always throws.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * <brief>STRUCT<br>
 */
public class StructSchema implements DataType {

	/**
	 * Fields in declaration order, unmodifiable after construction. mapping indexes the same Field
	 * objects by name.
	 */
	private List<Field> fields;
	private List<Field> pk_fields;
	private Map<String, Field> mapping;
	/**
	 * Null when no field, or more than one field, is marked as primary key. pk_fields still lists
	 * every marked field.
	 */
	private Field primaryKey;

	public StructSchema(Map<String, Object> field) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) field.get("fields");
		// With no field list, every collection is empty and there is no primary key, so a
		// RefSchema built from such a map fails its primary-key check.
		if (list == null || list.isEmpty()) {
			this.fields = Collections.emptyList();
			this.mapping = Collections.emptyMap();
			this.pk_fields = Collections.emptyList();
			this.primaryKey = null;
		} else {
			List<Field> fields = new ArrayList<Field>(list.size());
			Map<String, Field> mapping = new HashMap<String, Field>(list.size());
			// 初始化字段列表和字段映射
			initFieldMapping(list, fields, mapping);

			// 检查重复字段
			checkDuplicatedFields(fields, mapping);

			// 搜索主键
			this.primaryKey = findPrimaryKey(fields);

			// 保存字段与映射
			this.mapping = mapping;
			// mapping is kept as is. No getter returns it, so it stays unchanged after
			// construction.
			this.fields = Collections.unmodifiableList(fields);
		}
	}

	/**
	 * The given list is wrapped as unmodifiable but not copied, so later changes the caller makes
	 * to it show through this schema.
	 */
	public StructSchema(List<Field> fields) {
		Map<String, Field> mapping = new HashMap<String, Field>(fields.size());
		// 初始化字段列表和字段映射
		initFieldMapping(fields, mapping);

		// 检查重复字段
		checkDuplicatedFields(fields, mapping);

		// 搜索主键
		this.primaryKey = findPrimaryKey(fields);

		// 保存字段与映射
		this.mapping = mapping;
		this.fields = Collections.unmodifiableList(fields);
	}

	/**
	 * Also sets pk_fields as a side effect, so both constructors call it only after the field list
	 * is complete.
	 */
	private Field findPrimaryKey(List<Field> fields) {
		List<Field> pks = new ArrayList<Field>(3);
		for (Field f : fields) {
			if (f.isPrimaryKey()) {
				pks.add(f);
			}
		}

		pk_fields = Collections.unmodifiableList(pks);

		if (pks.size() == 1) {
			return pks.get(0);
		}

		return null;
	}

	private void checkDuplicatedFields(List<Field> fields, Map<String, Field> mapping) {
		// Duplicate names collapse into one map entry, so the sizes differ: three fields with two
		// named "id" give a map of two entries, and the exception is thrown.
		if (mapping.size() != fields.size()) {
			throw new IscBizException(ResManager.loadKDString("字段列表中存在重复字段。", "StructSchema_0", "isc-iscx-platform-core", new Object[0]));
		}
	}

	private void initFieldMapping(List<Map<String, Object>> list, List<Field> fields, Map<String, Field> mapping) {
		for (Map<String, Object> item : list) {
			Field f = new Field(item);
			fields.add(f);
			mapping.put(f.getName(), f);
		}
	}

	private void initFieldMapping(List<Field> fields, Map<String, Field> mapping) {
		for (Field f : fields) {
			mapping.put(f.getName(), f);
		}
	}

	public List<Field> getPrimaryKeyFields() {
		return pk_fields;
	}

	public Field getPrimaryKey() {
		return primaryKey;
	}

	public List<Field> getFields() {
		return fields;
	}

	public int fieldCount() {
		return fields.size();
	}

	public Field getField(int index) {
		return fields.get(index);
	}

	/**
	 * 查找字段（支持递归查找）
	 */
	public Field findField(String name) {
		return recursionFindField(name, mapping);
	}

	/**
	 * 递归查找字段
	 * 
	 * @param name
	 *            字段名
	 * @param fieldsMapping
	 *            字段名与字段的映射
	 */
	private Field recursionFindField(String name, Map<String, Field> fieldsMapping) {
		// Example: "entries.material.number" looks up "entries", takes the element type if that
		// field is a list, gathers the children of that type, and then searches "material.number"
		// among them. A missing segment at any level returns null.
		String[] fs = name.split("\\.");
		if (fs.length == 1) {
			return fieldsMapping.get(name);
		}
		Field f = fieldsMapping.get(fs[0]);
		if (f == null) {
			return null;
		}
		Map<String, Field> mapping = null;
		if (f.isMultiple()) {
			ListType children = (ListType) f.getType();
			mapping = getChildrenFields(children.getElementType());
		} else {
			// For a type that getChildrenFields does not handle, the child map is empty, so the
			// rest of the path resolves to null.
			mapping = getChildrenFields(f.getType());
		}

		// 递归查找
		String suffixName = name.substring(name.indexOf('.') + 1);
		return recursionFindField(suffixName, mapping);

	}

	/**
	 * 根据类型获取子字段
	 */
	private Map<String, Field> getChildrenFields(DataType type) {
		List<Field> fieldList = new ArrayList<Field>();
		if (type instanceof StructSchema) {
			fieldList = ((StructSchema) type).getFields();
		} else if (type instanceof RefSchema) {
			fieldList = ((RefSchema) type).getEntity().getFields();
		} else if (type instanceof MultiLangStringTypeX) {

			// Multi-language text contributes pseudo-fields built from
			// ResourceUtil.buildMultiStringFieldMap, so a path can continue one level into a
			// multi-language field.
			for (Map<String, Object> map : ResourceUtil.buildMultiStringFieldMap()) {
				fieldList.add(new Field(map));
			}
		}

		Map<String, Field> result = new HashMap<>(fieldList.size());
		for (Field f : fieldList) {
			result.put(f.getName(), f);
		}
		return result;
	}

	public Field getField(String name) {
		return mapping.get(name);
	}

	public boolean containsField(String name) {
		return mapping.containsKey(name);
	}

	/**
	 * 获取当前结构中EntrySchema
	 */
	public Map<String, Field> queryEntriesKey() {
		// Keys are dotted paths from this structure: an ENTRIES field "items" that contains an
		// ENTRIES field "details" gives the keys "items" and "items.details".
		Map<String, Field> entriesGroup = new HashMap<>(8);
		queryEntriesKey(entriesGroup, this.fields, "");
		return entriesGroup;
	}

	private void queryEntriesKey(Map<String, Field> entriesGroup, List<Field> fields, String prefix) {
		for (Field field : fields) {
			if (field.isEntriesType()) {
				String fullname = prefix + field.getName();
				entriesGroup.put(fullname, field);

				// 递归查询子字段
				ListType children = (ListType) field.getType();
				// The casts require each ENTRIES field to have a ListType whose element type is a
				// StructSchema.
				List<Field> childrenFieldList = ((StructSchema) children.getElementType()).getFields();
				queryEntriesKey(entriesGroup, childrenFieldList, fullname + '.');
			}
		}
	}

	/**
	 * 将外部类型转换为本数据类型
	 */
	@Override
	public StructValue narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		if (outerValue instanceof Map) {
			// Every map entry is handed to StructValue.put, whatever its key.
			StructValue struct = new StructValue(this);
			for (Map.Entry<String, Object> e : ((Map<String, Object>) outerValue).entrySet()) {
				struct.put(e.getKey(), e.getValue());
			}
			return struct;
		}
		if (outerValue instanceof DynamicObject) {
			StructValue struct = new StructValue(this);
			DynamicObject obj = (DynamicObject) outerValue;
			DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
			for (IDataEntityProperty e : properties) {
				String key = e.getName();
				// Only properties whose names are top-level fields of this schema are copied.
				// Other properties of the DynamicObject are skipped.
				if (mapping.containsKey(key)) {
					struct.put(key, obj.get(e));
				}
			}
			return struct;
		}

		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("输入对象的类型是“%s”，不能作为“结构”的赋值。", "StructSchema_3", "isc-iscx-platform-core", new Object[0]),
						outerValue.getClass().getName()));

	}

	/**
	 * 将内部类型转换为适合数据库存储的类型
	 */
	@Override
	public Object forSave(Object innerValue) {
		// Always throws, so structures cannot be converted for storage through this method.
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object object) {
		return object;
	}

	@Override
	public String toString() {
		return "STRUCT";
	}

}
