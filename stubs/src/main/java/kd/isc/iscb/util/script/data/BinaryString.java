// Stand-in for the platform: the script value type for bytes (callers only test for it).
package kd.isc.iscb.util.script.data;

public final class BinaryString {
}
