/*
 * Folds values through GroupingAggrAlgo the way a grouping would: start from getInitValue, pass
 * each value to handle, and use cast where the accumulator must become a final value. It also
 * checks that accumulators survive toJson and fromJson and can keep accumulating afterwards.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GroupingAggrAlgoTest {

	private static Object fold(String expr, Object... values) {
		Object acc = GroupingAggrAlgo.getInitValue(expr);
		for (Object v : values) {
			acc = GroupingAggrAlgo.handle(expr, acc, v);
		}
		return acc;
	}

	@Test
	void aggregatesSkipNullsAndCastTheResult() {
		// SUM skips null and parses "2.5": 1 + 2.5 + 3 = 6.5; compareTo ignores the scale of the
		// BigDecimal.
		assertEquals(0, new BigDecimal("6.5").compareTo((BigDecimal) fold("SUM", 1, null, "2.5", 3)));
		// AVG skips null: (1 + 4 + 2.5 + 2.5) / 4 = 2.5, and an AVG over no values casts to null.
		assertEquals(2.5d, GroupingAggrAlgo.cast(fold("AVG", 1, 4, null, "2.5", 2.5)));
		assertNull(GroupingAggrAlgo.cast(fold("AVG")));
		assertEquals(3, fold("COUNT", "a", null, "b", "c"));
		assertEquals(0, new BigDecimal("-1").compareTo((BigDecimal) fold("MIN", 5, -1, 3)));
		assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) fold("MAX", 5, -1, 3)));
		assertEquals("a;b;c", GroupingAggrAlgo.cast(fold("CONCAT(;)", "a", null, "b", "c")));
		// MIN over strings compares them as text.
		assertEquals("b", fold("MIN", "b", "c"));
		// VALUE-COUNT keys by string form, so 1 and "1" count together under "1".
		Map<?, ?> counts = (Map<?, ?>) fold("VALUE-COUNT", 1, "1", 2);
		assertEquals(2, counts.get("1"));
		assertEquals(1, counts.get("2"));
	}

	@Test
	void accumulatorsSurviveJson() {
		Object[] values = { fold("AVG", 2, 4), fold("SUM", 1), "x" };
		List<Object> json = GroupingAggrAlgo.toJson(values);
		Object[] back = GroupingAggrAlgo.fromJson(json);
		// The restored AVG of 2 and 4, fed 3, gives 3.0; plain values come back as they went in.
		assertEquals(3.0d, GroupingAggrAlgo.cast(GroupingAggrAlgo.handle("AVG", back[0], 3)));
		assertEquals(Arrays.asList(1, "x"), Arrays.asList(back[1], back[2]));
	}
}
