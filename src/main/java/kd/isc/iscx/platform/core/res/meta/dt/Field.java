/*
 * Describes one field of a structure: its name, label, data type, and the flags for primary key,
 * required, private and multiple. A field is built either from a metadata map, where
 * DataTypeParser resolves the type, or directly from a name, a label and a DataType. In the second
 * case only the multiple flag can be true. narrow delegates value conversion to the type and tags
 * any error with the field's label and name. toMap exports the description.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;

/**
 * <brief>属性
 */
public final class Field {

	private String name;
	private String label;
	private DataType type;
	private String _type;
	private boolean is_primary_key;
	private boolean is_required;
	private boolean is_private;
	private boolean is_multiple;

	public Field(Map<String, Object> item) {
		this.name = D.s(item.get("field"));
		this.label = D.s(item.get("label"));
		this.type = DataTypeParser.get(item);
		this._type = D.s(item.get("data_type"));
		this.is_primary_key = D.x(item.get("is_primary_key"));
		this.is_required = D.x(item.get("is_required"));
		this.is_private = D.x(item.get("is_private"));
		this.is_multiple = D.x(item.get("is_multiple"));
	}

	public Field(String name, String label, DataType type) {
		this.name = name;
		this.label = label;
		this.type = type;
		// Multiple is derived from the type. For a ListType, the stored type text is the element
		// type's: a list of StructSchema gives _type "STRUCT" with is_multiple true.
		this.is_multiple = type instanceof ListType;
		if (is_multiple) {
			this._type = ((ListType) type).getElementType().toString();
		} else {
			this._type = type.toString();
		}
		this.is_required = false;
		this.is_primary_key = false;
		this.is_private = false;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public DataType getType() {
		return type;
	}

	public String getTypeDef() {
		return _type;
	}

	public Object narrow(Object outerValue) {
		try {
			// Any Throwable from the type becomes an IllegalArgumentException whose message starts
			// with "label(name) : ", so callers can tell which field failed.
			return type.narrow(outerValue);
		} catch (Throwable e) {
			String message = label + "(" + name + ") : " + e.getMessage();
			throw new IllegalArgumentException(message, e);
		}
	}

	public boolean isPrimaryKey() {
		return is_primary_key;
	}

	public boolean isRequired() {
		return is_required;
	}

	public boolean isPrivate() {
		return is_private;
	}

	public boolean isMultiple() {
		return is_multiple;
	}

	public boolean isEntriesType() {
		// Compares the raw type text. With the map constructor this is data_type as given; with
		// the other constructor it is the type's toString.
		return "ENTRIES".equals(_type);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The output keys differ from the ones the map constructor reads ("name" instead of "field",
	 * "type" instead of "data_type"), and the DataType object is not included. The result is
	 * therefore not in the map constructor's input format.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>(7);
		map.put("name", name);
		map.put("label", label);
		map.put("type", _type);
		map.put("is_primary_key", is_primary_key);
		map.put("is_required", is_required);
		map.put("is_private", is_private);
		map.put("is_multiple", is_multiple);
		return map;
	}
}
