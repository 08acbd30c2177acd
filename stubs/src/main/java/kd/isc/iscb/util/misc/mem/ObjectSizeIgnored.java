// Stand-in for the platform: marker for objects that memory size estimation skips.
package kd.isc.iscb.util.misc.mem;

public interface ObjectSizeIgnored {
}
