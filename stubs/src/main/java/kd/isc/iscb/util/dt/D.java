// Stand-in for the platform: value conversions (null-safe) and small helpers.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class D {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private D() {
	}

	public static String s(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString();
		return s.isEmpty() ? null : s;
	}

	public static long l(Object o) {
		if (o == null) {
			return 0L;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1L : 0L;
		}
		String s = o.toString().trim();
		if (s.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s).longValue();
		}
	}

	public static int i(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return (int) l(o);
	}

	public static boolean x(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = o.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
	}

	public static BigDecimal n(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = o.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static Timestamp t(long millis) {
		return new Timestamp(millis);
	}

	@SafeVarargs
	public static <T> List<T> asList(T... a) {
		return new ArrayList<T>(Arrays.asList(a));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
