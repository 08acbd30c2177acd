/*
 * Maps the data_type name of a field definition to a DataType. ENTRIES, STRUCT, names starting
 * with REF and ml_string get their own schema types, and any other name is looked up in DataTypes.
 * A missing or unknown name fails with a business exception that names the field.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Builds the data type of a field definition (data_type, is_multiple, fields).
 */
public final class DataTypeParser {

	private DataTypeParser() {
	}

	public static DataType get(Map<String, Object> field) {
		String name = D.s(field.get("data_type"));
		if (name == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("字段“%s”缺少数据类型。", "DataTypeParser_0",
					"isc-iscx-platform-core"), field.get("field")));
		}
		// ENTRIES is always a list of structs; the other types become lists when is_multiple is set.
		if ("ENTRIES".equals(name)) {
			return DataTypes.listType(new StructSchema(field));
		}
		DataType type;
		if ("STRUCT".equals(name)) {
			type = new StructSchema(field);
		} else if (name.startsWith("REF")) {
			type = new RefSchema(field);
		} else if ("ml_string".equals(name)) {
			type = MultiLangStringTypeX.INS;
		} else {
			type = DataTypes.get(name);
			if (type == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("字段“%1$s”的数据类型“%2$s”不支持。",
						"DataTypeParser_1", "isc-iscx-platform-core"), field.get("field"), name));
			}
		}
		// E.g. a STRUCT with is_multiple set becomes a list of that struct, and without it stays
		// the struct itself.
		return D.x(field.get("is_multiple")) ? DataTypes.listType(type) : type;
	}
}
