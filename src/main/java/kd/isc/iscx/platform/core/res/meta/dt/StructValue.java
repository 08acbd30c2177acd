/*
 * A LinkedHashMap that also carries its schema; the schema field is transient, so a deserialized
 * copy comes back with a null schema.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.LinkedHashMap;

/**
 * A record typed by a StructSchema. It keeps insertion order and accepts keys outside the schema.
 */
public class StructValue extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final transient StructSchema schema;

	public StructValue(StructSchema schema) {
		this.schema = schema;
	}

	public StructSchema getSchema() {
		return schema;
	}
}
