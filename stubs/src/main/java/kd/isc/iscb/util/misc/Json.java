// Stand-in for the platform: reads and writes JSON, handing it on to jackson-databind (objects keep key order, integers stay Integer/Long).
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

public final class Json {
	private static final ObjectMapper MAPPER = JsonMapper.builder().disable(JsonWriteFeature.WRITE_HEX_UPPER_CASE)
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
			.addModule(new SimpleModule().addDeserializer(Object.class, new UntypedObjectDeserializer() {
				@Override
				public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
					return p.hasToken(JsonToken.VALUE_NUMBER_INT) && p.getNumberType() == JsonParser.NumberType.BIG_INTEGER
							? p.getDecimalValue() : super.deserialize(p, ctxt);
				}
			})).build();
	private static final DefaultIndenter INDENT = new DefaultIndenter("  ", "\n");
	private static final DefaultPrettyPrinter PRETTY = new DefaultPrettyPrinter(Separators.createDefaultInstance()
			.withObjectFieldValueSpacing(Separators.Spacing.NONE).withObjectEmptySeparator("").withArrayEmptySeparator(""))
			.withObjectIndenter(INDENT).withArrayIndenter(INDENT);

	private Json() {
	}

	public static String toString(Object o) {
		return toString(o, false);
	}

	public static String toString(Object o, boolean pretty) {
		StringWriter out = new StringWriter();
		try (JsonGenerator g = MAPPER.createGenerator(out)) {
			if (pretty) {
				g.setPrettyPrinter(PRETTY.createInstance());
			}
			write(g, o);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toString();
	}

	private static void write(JsonGenerator g, Object o) throws IOException {
		boolean real = o instanceof Double || o instanceof Float;
		if (o == null || real && !Double.isFinite(((Number) o).doubleValue())) {
			g.writeNull();
		} else if (o instanceof Boolean) {
			g.writeBoolean((Boolean) o);
		} else if (o instanceof BigDecimal) {
			g.writeNumber(((BigDecimal) o).toPlainString());
		} else if (real) {
			double d = ((Number) o).doubleValue();
			g.writeNumber(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : o.toString());
		} else if (o instanceof Number) {
			g.writeNumber(o.toString());
		} else if (o instanceof Enum || o instanceof Date
				|| !(o instanceof Map || o instanceof Pair || o instanceof Collection || o.getClass().isArray())) {
			g.writeString(o instanceof Enum ? ((Enum<?>) o).name()
					: o instanceof Date ? new Timestamp(((Date) o).getTime()).toString() : o.toString());
		} else if (o instanceof Map) {
			g.writeStartObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				g.writeFieldName(String.valueOf(e.getKey()));
				write(g, e.getValue());
			}
			g.writeEndObject();
		} else if (o instanceof Pair) {
			Object key = ((Pair<?, ?>) o).getKey();
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("key", key == null || key instanceof String || key instanceof Number || key instanceof Boolean ? key : key.toString());
			m.put("value", ((Pair<?, ?>) o).getValue());
			write(g, m);
		} else {
			g.writeStartArray();
			for (Object e : o instanceof Collection ? (Collection<?>) o
					: IntStream.range(0, Array.getLength(o)).mapToObj(i -> Array.get(o, i)).toList()) {
				write(g, e);
			}
			g.writeEndArray();
		}
	}

	public static Object toObject(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			return MAPPER.readValue(text, Object.class);
		} catch (IOException e) {
			throw new IllegalArgumentException("JSON " + e.getMessage(), e);
		}
	}
}
