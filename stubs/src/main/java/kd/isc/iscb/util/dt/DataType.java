// Stand-in for the platform: a data type that narrows outer values to its canonical form and back for saving.
package kd.isc.iscb.util.dt;

public interface DataType {

	Object narrow(Object outerValue);

	Object forSave(Object innerValue);

	default Object forJson(Object innerValue) {
		return innerValue;
	}
}
