package kd.isc.iscb.util.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	@SuppressWarnings("unchecked")
	void roundTripKeepsKeyOrderAndNumberTypes() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("zeta", 1);
		m.put("alpha", 3_000_000_000L);
		m.put("mid", new BigDecimal("2.50"));
		m.put("text", "a \"q\"\n\\b");
		m.put("list", Arrays.asList(true, null, Thread.State.NEW));
		m.put("pair", new Pair<>(new Object() {
			@Override
			public String toString() {
				return "task";
			}
		}, "exec-1"));

		Map<String, Object> back = (Map<String, Object>) Json.toObject(Json.toString(m));
		assertEquals(new ArrayList<>(m.keySet()), new ArrayList<>(back.keySet()));
		assertEquals(Integer.valueOf(1), back.get("zeta"));
		assertEquals(Long.valueOf(3_000_000_000L), back.get("alpha"));
		assertEquals(new BigDecimal("2.50"), back.get("mid"));
		assertEquals("a \"q\"\n\\b", back.get("text"));
		assertEquals(Arrays.asList(true, null, "NEW"), back.get("list"));
		assertEquals("exec-1", ((Map<String, Object>) back.get("pair")).get("value"));
		// the pretty form is valid JSON with the same content
		assertEquals(back, Json.toObject(Json.toString(m, true)));
	}

	@Test
	void nullEmptyAndBrokenText() {
		assertEquals(null, Json.toObject(null));
		assertEquals(new ArrayList<>(), Json.toObject(" [ ] "));
		List<String> broken = Arrays.asList("{\"a\":1", "{\"a\" 1}", "[1,]x", "{\"a\":1} 2");
		for (String s : broken) {
			assertThrows(IllegalArgumentException.class, () -> Json.toObject(s), s);
		}
	}
}
