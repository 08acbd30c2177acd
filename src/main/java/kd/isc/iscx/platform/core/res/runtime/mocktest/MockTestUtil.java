/*
 * Builds test inputs for data models and functions. It wraps supplied maps as StructValues typed
 * by a model's schema, narrows named values into positional function arguments, and generates
 * default-filled parameter templates from field definitions. Template generation recurses into
 * struct and reference schemas and wraps list fields in a one-element list.
 */
package kd.isc.iscx.platform.core.res.runtime.mocktest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.meta.fn.AbstractFunction;

public class MockTestUtil {

	public static final String OUTPUT_DATA = "$output";

	public static final String TOTALCOUNT = "totalCount";

	/**
	 * Copies params into a StructValue typed by the model's data type.
	 */
	public static Map<String, Object> getInputsForMap(AbstractDataModel input, Map<String, Object> params) {
		StructValue structValue = new StructValue(input.getDataType());
		structValue.putAll(params);
		return structValue;
	}

	/**
	 * Produces one typed StructValue per incoming map, keeping list order.
	 */
	public static List<Map<String, Object>> getInputsForList(AbstractDataModel input,
			List<Map<String, Object>> params) {
		List<Map<String, Object>> list = new ArrayList<>(params.size());

		for (Map<String, Object> param : params) {
			StructValue structValue = new StructValue(input.getDataType());
			structValue.putAll(param);
			list.add(structValue);
		}

		return list;
	}

	/**
	 * Missing or null params are passed as null, so each argument keeps its input's position: for
	 * inputs a, b, c with b missing, the result is [a, null, c].
	 */
	public static Object[] getFuncInputsForMap(AbstractFunction function, Map<String, Object> params) {
		List<IscApiParam.Field> fields = function.getInputs();
		List<Object> inputs = new ArrayList<Object>(fields.size());

		for (IscApiParam.Field field : fields) {
			String name = field.getName();
			Object value = params.get(name);

			inputs.add(value != null ? field.narrow(value) : null);
		}

		return inputs.toArray();
	}

	/**
	 * Key order follows the fields' order. A list field whose element is a struct with an int
	 * field a yields {items: [{a: 0}]}; non-struct elements take their default from the list
	 * field's own type definition.
	 */
	public static Map<String, Object> getInputParams(List<Field> fields) {
		Map<String, Object> input = new LinkedHashMap<>(fields.size());

		for (Field field : fields) {
			DataType type = field.getType();

			if (type instanceof ListType) {
				DataType elementType = ((ListType) type).getElementType();
				List<Object> list = new ArrayList<Object>(1);
				list.add(resolveValue(elementType, field.getTypeDef()));
				input.put(field.getName(), list);
			} else {
				input.put(field.getName(), resolveValue(type, field.getTypeDef()));
			}
		}

		return input;
	}

	private static Object resolveValue(DataType type, String typeDef) {
		List<Field> subFields = getStructFields(type);
		if (subFields != null) {
			return getInputParams(subFields);
		}
		return getDefaultValue(typeDef);
	}

	/**
	 * Returns null for any type other than a struct or reference schema, and resolveValue then
	 * falls back to a default chosen by type name.
	 */
	private static List<Field> getStructFields(DataType dataType) {
		if (dataType instanceof StructSchema) {
			return ((StructSchema) dataType).getFields();
		} else if (dataType instanceof RefSchema) {
			return ((RefSchema) dataType).getEntity().getFields();
		}
		return null;
	}

	public static Map<String, Object> getFuncInputParams(List<IscApiParam.Field> fields) {
		Map<String, Object> p = new LinkedHashMap<>(fields.size());

		for (IscApiParam.Field input : fields) {
			p.put(input.getName(), getDefaultValue(input.getDataType()));
		}

		return p;
	}

	/**
	 * Null or unrecognised type names give null. All integer-like names, including long and
	 * bigint, give an Integer 0, and datetime gives a formatted string rather than a date object.
	 */
	private static Object getDefaultValue(String type) {
		if (type == null) {
			return null;
		}
		switch (type) {
		case "string":
		case "varchar":
		case "nvarchar":
			return "";
		case "int":
		case "integer":
		case "long":
		case "bigint":
			return 0;
		case "decimal":
			return BigDecimal.ZERO;
		case "datetime":
			return "1970-01-01 00:00:00";
		case "boolean":
			return Boolean.FALSE;
		case "double":
			return 0.0d;
		default:
			return null;
		}
	}

}
