// Stand-in for the platform: what a save did to one record.
package kd.isc.iscb.util.connector;

public enum SaveDataType {
	SAVE, INSERT, UPDATE, DELETE, NOP
}
