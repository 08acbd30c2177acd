// Stand-in for the platform: character classes of the script lexer.
package kd.isc.iscb.util.script.util;

public final class Symbol {

	private Symbol() {
	}

	public static boolean isNumber(char c) {
		return (c >= '0' && c <= '9') || c == '.';
	}
}
