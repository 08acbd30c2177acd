// Stand-in for the platform: the memory area of an execution (no members are used).
package kd.isc.iscb.util.flow.core;

public interface DataArea {
}
