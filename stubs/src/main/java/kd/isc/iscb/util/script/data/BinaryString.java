// Stand-in for the platform: a script value holding bytes that reads as their UTF-8 text.
package kd.isc.iscb.util.script.data;

import java.nio.charset.StandardCharsets;

public final class BinaryString {
	private final byte[] bytes;

	public BinaryString(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
