// Stand-in for the platform: engine-wide features scripts rely on, such as the string collation.
package kd.isc.iscb.util.script.core;

import java.text.Collator;

public enum Feature {
	COLLATOR;

	public Object get() {
		return Collator.getInstance();
	}
}
