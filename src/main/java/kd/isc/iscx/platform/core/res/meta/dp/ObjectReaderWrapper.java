/*
 * Adapts another ObjectReader so that each row comes back as a StructValue of a given schema. An
 * index of field names in lower case is built once in the constructor and checked for every key of
 * every row. The total count and the description are supplied by the caller, and close is passed
 * on to the inner reader.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;

/**
 * Reads the inner rows as structs of the output type. A key naming a schema field in any letter
 * case (databases may report column names upper-cased) is stored under the field's name with the
 * value narrowed to the field's type; other keys are kept as read.
 */
public class ObjectReaderWrapper implements ObjectReader<Map<String, Object>> {
	private final int totalCount;
	private final ObjectReader<? extends Map<String, Object>> reader;
	private final StructSchema outputType;
	private final String description;
	private final Map<String, Field> fields;

	public ObjectReaderWrapper(int totalCount, ObjectReader<? extends Map<String, Object>> reader, StructSchema outputType, String description) {
		this.totalCount = totalCount;
		this.reader = reader;
		this.outputType = outputType;
		this.description = description;
		// If two fields differ only in letter case, the later one in getFields wins this lookup.
		this.fields = new HashMap<>(outputType.fieldCount() * 2);
		for (Field f : outputType.getFields()) {
			fields.put(f.getName().toLowerCase(), f);
		}
	}

	@Override
	public Map<String, Object> read() {
		Map<String, Object> row = reader.read();
		if (row == null) {
			// Null marks the end of the inner reader and is passed through unchanged.
			return null;
		}
		StructValue value = new StructValue(outputType);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			// Example: a row {NAME: x, EXTRA: 1} against a field "name" yields name = narrow(x),
			// and EXTRA = 1 is kept as read.
			Field f = fields.get(e.getKey().toLowerCase());
			if (f == null) {
				value.put(e.getKey(), e.getValue());
			} else {
				value.put(f.getName(), f.narrow(e.getValue()));
			}
		}
		return value;
	}

	@Override
	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public void close() {
		reader.close();
	}

	@Override
	public String toString() {
		return description;
	}
}
