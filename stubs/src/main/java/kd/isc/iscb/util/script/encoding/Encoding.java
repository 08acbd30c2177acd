// Stand-in for the platform: encodes a long as a short identifier-safe name (unique per value).
package kd.isc.iscb.util.script.encoding;

public final class Encoding {
	private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".toCharArray();

	private Encoding() {
	}

	public static String pesudoBase64(long value) {
		StringBuilder sb = new StringBuilder(12);
		do {
			sb.append(DIGITS[(int) (value & 63)]);
			value >>>= 6;
		} while (value != 0);
		return sb.append('_').reverse().toString();
	}
}
