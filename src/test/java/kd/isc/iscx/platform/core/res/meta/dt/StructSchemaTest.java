/*
 * Builds StructSchema and RefSchema objects from field-definition maps and checks four things: the
 * types the fields get, nested and dotted field lookup, narrowing of values to field types, and
 * which definitions are rejected. field and struct produce the map shape the constructors read: a
 * "fields" list of maps with field, label, data_type and optional flags. The label is always the
 * upper-cased name, which is what error messages quote as LABEL(name).
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;

class StructSchemaTest {

	/**
	 * flags are read as name/value pairs, two at a time, e.g. ("is_primary_key", true,
	 * "is_multiple", false); an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> field(String name, String type, Object... flags) {
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("field", name);
		f.put("label", name.toUpperCase());
		f.put("data_type", type);
		for (int i = 0; i < flags.length; i += 2) {
			f.put((String) flags[i], flags[i + 1]);
		}
		return f;
	}

	private static Map<String, Object> struct(Map<String, Object>... fields) {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("fields", new ArrayList<>(Arrays.asList(fields)));
		return s;
	}

	@Test
	@SuppressWarnings("unchecked")
	void schemaBuildsTypedFieldsAndNarrowsValues() {
		// An ENTRIES field marked is_multiple, whose own fields make line its key.
		Map<String, Object> entry = field("entry", "ENTRIES", "is_multiple", true, "fields",
				Arrays.asList(field("line", "int", "is_primary_key", true), field("qty", "decimal")));
		// A REF(?) field needs its own fields with exactly one primary key, here id.
		Map<String, Object> org = field("org", "REF(?)", "fields",
				Arrays.asList(field("id", "long", "is_primary_key", true), field("number", "string")));
		StructSchema s = new StructSchema(struct(field("id", "long", "is_primary_key", true), field("tags", "string", "is_multiple", true),
				field("at", "datetime"), org, entry));

		assertEquals("id", s.getPrimaryKey().getName());
		// is_multiple wraps the type in a ListType, while getTypeDef still reports the element
		// type "string".
		assertTrue(s.getField("tags").getType() instanceof ListType);
		assertEquals("string", s.getField("tags").getTypeDef());
		assertTrue(s.getField("entry").isEntriesType());
		// findField follows a dotted path into entries and reference fields; an unknown first
		// segment gives null rather than an exception.
		assertEquals("qty", s.findField("entry.qty").getName());
		assertEquals("number", s.findField("org.number").getName());
		assertNull(s.findField("nope.number"));
		// Only the entry field holds entries, so exactly one entries key is found.
		assertEquals(1, s.queryEntriesKey().size());

		assertEquals(Long.valueOf(7), s.getField("id").narrow("7"));
		// Each list element is narrowed on its own, so 1 becomes "1".
		assertEquals(Arrays.asList("1", "2"), s.getField("tags").narrow(Arrays.asList(1, "2")));
		assertEquals(Timestamp.valueOf("2024-03-01 10:20:30"), s.getField("at").narrow("2024-03-01 10:20:30"));
		// a scalar given to a reference is its primary key
		assertEquals(Long.valueOf(5), s.getField("org").narrow("5"));
		// A map given to a reference is narrowed into a StructValue instead.
		Object ref = s.getField("org").narrow(Map.of("id", 5L, "number", "01"));
		assertTrue(ref instanceof StructValue);

		// Keys the schema does not define survive narrowing, and the value keeps the schema it was
		// narrowed with.
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", 1L);
		row.put("extra", "kept");
		StructValue v = s.narrow(row);
		assertEquals("kept", v.get("extra"));
		assertSame(s, v.getSchema());
		List<Object> lines = (List<Object>) s.getField("entry").narrow(Arrays.asList(Map.of("line", 1, "qty", new BigDecimal("2"))));
		assertTrue(lines.get(0) instanceof StructValue);
	}

	@Test
	void narrowingErrorsNameTheField() {
		StructSchema s = new StructSchema(struct(field("qty", "int")));
		// Narrowing errors start with the field's label and name, e.g. "QTY(qty) : ", followed by
		// the cause.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> s.getField("qty").narrow("abc"));
		assertTrue(e.getMessage().startsWith("QTY(qty) : "), e.getMessage());
		// A non-map given to a struct fails with IllegalArgumentException, while an unknown data
		// type already fails at construction with IscBizException.
		assertThrows(IllegalArgumentException.class, () -> s.narrow("not a struct"));
		assertThrows(IscBizException.class, () -> new StructSchema(struct(field("x", "unknown_type"))));
	}

	@Test
	void duplicateFieldsAndMissingPrimaryKeysAreRejected() {
		// Two fields named id in one struct are rejected even though their types differ.
		assertThrows(IscBizException.class, () -> new StructSchema(struct(field("id", "long"), field("id", "string"))));

		Map<String, Object> noFields = field("org", "REF(?)");
		// A reference without fields, with no key, or with two keys is rejected, and the no-key
		// and two-key cases give different messages.
		assertThrows(IllegalArgumentException.class, () -> new RefSchema(noFields));
		Map<String, Object> noKey = field("org", "REF(?)", "fields", Arrays.asList(field("number", "string")));
		IllegalArgumentException e1 = assertThrows(IllegalArgumentException.class, () -> new RefSchema(noKey));
		Map<String, Object> twoKeys = field("org", "REF(?)", "fields",
				Arrays.asList(field("a", "long", "is_primary_key", true), field("b", "long", "is_primary_key", true)));
		IllegalArgumentException e2 = assertThrows(IllegalArgumentException.class, () -> new RefSchema(twoKeys));
		assertTrue(e2.getMessage().contains("ORG(org)"), e2.getMessage());
		assertTrue(!e1.getMessage().equals(e2.getMessage()));
		// a composite key is kept as key fields but gives no single primary key
		StructSchema composite = new StructSchema(struct(field("a", "long", "is_primary_key", true), field("b", "long", "is_primary_key", true)));
		assertNull(composite.getPrimaryKey());
		assertEquals(2, composite.getPrimaryKeyFields().size());
	}
}
