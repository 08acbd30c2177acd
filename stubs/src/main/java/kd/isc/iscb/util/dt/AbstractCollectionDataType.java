// Stand-in for the platform: base of collection data types that exposes the element type.
package kd.isc.iscb.util.dt;

public abstract class AbstractCollectionDataType implements DataType {

	private final DataType elementType;

	protected AbstractCollectionDataType(DataType elementType) {
		this.elementType = elementType;
	}

	public DataType getElementType() {
		return elementType;
	}
}
