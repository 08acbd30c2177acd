// Stand-in for the platform: a 16-hex-digit murmur-style 64-bit hash of a long.
package kd.isc.iscb.util.misc;

public final class Hash {

	private Hash() {
	}

	public static String mur16(long value) {
		long h = value;
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		String s = Long.toHexString(h);
		return "0000000000000000".substring(s.length()) + s;
	}
}
