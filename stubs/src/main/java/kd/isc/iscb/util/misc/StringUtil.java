// Stand-in for the platform: string helpers (cutting, joining, error messages).
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String trim(String s, int maxLen) {
		if (s == null || s.length() <= maxLen) {
			return s;
		}
		return s.substring(0, maxLen);
	}

	public static String trim(String s, String defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		s = s.trim();
		return s.isEmpty() ? defaultValue : s;
	}

	public static String getCascadeMessage(Throwable e) {
		if (e == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String msg = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
			if (sb.indexOf(msg) >= 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(" <- ");
			}
			sb.append(msg);
		}
		return sb.toString();
	}

	public static String toString(Throwable e) {
		if (e == null) {
			return null;
		}
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static String join(Object[] items) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
