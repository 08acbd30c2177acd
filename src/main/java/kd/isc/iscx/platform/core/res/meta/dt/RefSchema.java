/*
 * Data type for a reference to another entity. The entity is described by a nested StructSchema
 * built from the field's own "fields" list. Construction fails unless that schema has exactly one
 * primary-key field, because narrow converts bare scalars with that key's type. narrow accepts a
 * whole record as a map or a DynamicObject, a key value, or a collection of these, converting a
 * collection element by element. forSave always throws.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.data.BinaryString;

/**
 * 
 * <brief>REF(?)<br>
 */
public class RefSchema implements DataType {

	private StructSchema entity;

	public RefSchema(Map<String, Object> field) {
		// A missing "fields" entry is rejected here. An empty list passes this check but then
		// fails in initEntity, because StructSchema finds no primary key in it.
		if (field.get("fields") == null)
			throw new IllegalArgumentException(ResManager.loadKDString("引用类型缺少字段定义。", "RefSchema_0", "isc-iscx-platform-core", new Object[0]));

		this.entity = initEntity(field);
	}

	private StructSchema initEntity(Map<String, Object> field) {
		StructSchema entity = new StructSchema(field);
		if (entity.getPrimaryKey() == null) {
			// Only the REF(?) data type with two or more key fields gets the message that names
			// the field. Zero key fields, or several keys with another data_type, get the generic
			// missing-key message.
			if ("REF(?)".equals(field.get("data_type")) && entity.getPrimaryKeyFields().size() > 1) {// 当F7（REF(?)）存在多个主键的时候要对用户进行提示。
				String tips = ResManager.loadKDString("字段【%1$s(%2$s)】存在多个主键，不能作为引用类型，请检查。", "RefSchema_5", "isc-iscx-platform-core", new Object[0]);
				tips = String.format(tips, field.get("label"), field.get("field"));
				throw new IllegalArgumentException(tips);
			} else {
				throw new IllegalArgumentException(ResManager.loadKDString("引用类型缺少主键字段定义。", "RefSchema_1", "isc-iscx-platform-core", new Object[0]));
			}
		}
		return entity;
	}

	public StructSchema getEntity() {
		return entity;
	}

	/**
	 * 将外部类型转换为本数据类型
	 */
	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		if (outerValue instanceof Map) {
			return entity.narrow(outerValue);
		}
		if (outerValue instanceof CharSequence || outerValue instanceof Number || outerValue instanceof byte[]
				|| outerValue instanceof BinaryString) {
			// A bare value is taken as the referenced primary key: "01" is narrowed by the key
			// field's type alone. getPrimaryKey is non-null here because the constructor requires
			// it.
			return entity.getPrimaryKey().narrow(outerValue);
		}
		if (outerValue instanceof Collection) {
			Collection<?> values = (Collection<?>) outerValue;
			List<Object> refs = new ArrayList<Object>(values.size());
			// Each element goes back through narrow. A list mixing ids and maps therefore yields a
			// list of key values and StructValues, and nested collections become nested lists.
			for (Object o : values) {
				refs.add(this.narrow(o));
			}
			return refs;
		}
		if (outerValue instanceof DynamicObject) {
			return entity.narrow(outerValue);
		}
		throw new IscBizException(String.format(ResManager.loadKDString(
				"不支持用“%s”类型的值给F7字段赋值，请检查赋值来源并按以下提示修改：1. 如果是数据查询请选择F7字段的编码或ID，例如 org.number；2. 如果是单据事件请选择F7字段的编码或ID，例如 org.number；3. 如果是脚本赋值请对F7字段的ID赋值，例如 src.org ?.number = '01';4. 其他情况请酌情处理。",
				"RefSchema_4", "isc-iscx-platform-core", new Object[0]),
				outerValue.getClass().getName()));
	}

	/**
	 * 将内部类型转换为适合数据库存储的类型
	 */
	@Override
	public Object forSave(Object innerValue) {
		// Always throws. The message suggests using a sub-property of the reference instead.
		String tips = ResManager.loadKDString("不支持将值转换为适合数据库存储的对象：%s。建议使用REF的下级属性，如org.id",
				"RefSchema_6", "isc-iscx-platform-core", new Object[]{D.s(innerValue)});
		throw new UnsupportedOperationException(tips);
	}

	public Object forJson(Object innerValue) {
		return innerValue;
	}

	@Override
	public String toString() {
		return "REF";
	}

}
