// Stand-in for the platform: the instruction an execution stands on (no members are used).
package kd.isc.iscb.util.flow.core.i.c;

public interface Command {
}
