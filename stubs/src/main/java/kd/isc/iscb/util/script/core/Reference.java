// Stand-in for the platform: a compile-time placeholder for a script variable supplied at eval time.
package kd.isc.iscb.util.script.core;

public final class Reference {
	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	public String getName() {
		return name;
	}
}
