/*
 * Immutable value holding a slot key, a scope name and a display name, printed as name(number).
 */
package kd.isc.iscx.platform.core.res.meta;

/**
 * One connector slot a resource needs: slot key (e.g. "$src"), system scope and display name.
 */
public final class SystemInfo {

	private final String number;
	private final String scopeName;
	private final String name;

	public SystemInfo(String number, String scopeName, String name) {
		this.number = number;
		this.scopeName = scopeName;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getScopeName() {
		return scopeName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + "(" + number + ")";
	}
}
