// Stand-in for the platform: a list data type narrowing each element through its element type.
package kd.isc.iscb.util.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListType extends AbstractCollectionDataType {

	public ListType(DataType elementType) {
		super(elementType);
	}

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		for (Object o : toCollection(outerValue)) {
			list.add(getElementType().narrow(o));
		}
		return list;
	}

	@Override
	public Object forSave(Object innerValue) {
		if (innerValue == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		for (Object o : toCollection(innerValue)) {
			list.add(getElementType().forSave(o));
		}
		return list;
	}

	@Override
	public Object forJson(Object innerValue) {
		if (innerValue == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		for (Object o : toCollection(innerValue)) {
			list.add(getElementType().forJson(o));
		}
		return list;
	}

	private static Collection<?> toCollection(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return java.util.Arrays.asList((Object[]) value);
		}
		return java.util.Collections.singletonList(value);
	}

	@Override
	public String toString() {
		return "list<" + getElementType() + ">";
	}
}
