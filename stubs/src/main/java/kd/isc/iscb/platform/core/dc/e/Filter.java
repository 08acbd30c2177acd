// Stand-in for the platform: tells whether a filter item's fixed value marks the item as ignored.
package kd.isc.iscb.platform.core.dc.e;

public class Filter {
	public static final String IGNORED = "#IGNORED";

	public static boolean isIgnoredFilterItem(Object filterValueFixed) {
		return filterValueFixed instanceof String && IGNORED.equalsIgnoreCase(((String) filterValueFixed).trim());
	}
}
