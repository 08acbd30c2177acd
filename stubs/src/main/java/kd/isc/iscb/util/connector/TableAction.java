// Stand-in for the platform: the data actions a table load can take; the names are the action codes.
package kd.isc.iscb.util.connector;

public enum TableAction {
	_SAVE, _INSERT, _UPDATE, _DELETE, _UPSERT, _INSERT_WITHOUT_CHECK
}
