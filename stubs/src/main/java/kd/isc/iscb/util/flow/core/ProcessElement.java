// Stand-in for the platform: an element of a flow definition (a node, or the root).
package kd.isc.iscb.util.flow.core;

public interface ProcessElement {

	String getId();

	String getTitle();

	Object getAttribute(String name);
}
