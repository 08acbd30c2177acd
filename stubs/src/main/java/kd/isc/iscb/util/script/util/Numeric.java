// Stand-in for the platform: parses number literal text into Integer, Long or BigDecimal.
package kd.isc.iscb.util.script.util;

import java.math.BigDecimal;

public final class Numeric {

	private Numeric() {
	}

	public static Object parse(String text) {
		BigDecimal n = new BigDecimal(text.trim());
		if (n.scale() <= 0 && text.indexOf('.') < 0) {
			try {
				long l = n.longValueExact();
				return l == (int) l ? (Object) (int) l : (Object) l;
			} catch (ArithmeticException e) {
				return n;
			}
		}
		return n;
	}
}
