// Stand-in for the platform: a read-only view of named values that scripts see as an object.
package kd.isc.iscb.util.script.context;

public interface Context {

	Object get(String name);
}
