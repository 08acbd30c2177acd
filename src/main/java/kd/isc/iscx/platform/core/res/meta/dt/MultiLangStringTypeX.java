/*
 * Data type for text that can carry one value per language. narrow turns a map of language codes
 * to values into a MultiLangString, accepts plain text, numbers and BinaryString as a single
 * string, and rejects anything else. forSave accepts only null or a String. When a MultiLangString
 * must yield one string, it prefers zh_CN, then zh_TW, then en_US.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.data.BinaryString;

/**
 * 支持多语言的数据类型
 */
public class MultiLangStringTypeX implements DataType {

	/**
	 * The type has no fields, so this one shared instance serves every use.
	 */
	public static final DataType INS = new MultiLangStringTypeX();

	/**
	 * 将外部类型转换为本数据类型
	 */
	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return outerValue;
		}
		if (outerValue instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) outerValue;
			// Every value is turned into a string, e.g. {zh_CN: 1} becomes {zh_CN: "1"}. Null
			// values keep their keys.
			return new MultiLangString(map);
		}
		if (outerValue instanceof CharSequence || outerValue instanceof Number
				|| outerValue instanceof BinaryString) {
			// Scalars become a plain String, not a MultiLangString: the number 5 narrows to "5".
			return outerValue.toString();
		}
		throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言字段赋值：%s", "MultiLangStringTypeX_1", "isc-iscx-platform-core", new Object[0]), outerValue));
	}

	/**
	 * 将内部类型转换为适合数据库存储的类型
	 */
	@Override
	public Object forSave(Object innerValue) {
		if (innerValue == null) {
			return null;
		}
		// A MultiLangString produced by narrow is a Map, not a String, so it reaches the exception
		// below. Only values narrowed from scalars pass this check.
		if (innerValue instanceof String) {
			return innerValue;
		}
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object innerValue) {
		return innerValue;
	}

	@Override
	public String toString() {
		return "ml_string";
	}

	/**
	 * 多语言字段类型
	 */
	public static final class MultiLangString extends HashMap<String, String> {

		private static final long serialVersionUID = 3823734621612224240L;

		public MultiLangString() {
			super(4);
		}

		public MultiLangString(Map<String, Object> map) {
			super(4);
			for (Map.Entry<String, Object> e : map.entrySet()) {
				Object value = e.getValue();
				if (value != null) {
					put(e.getKey(), String.valueOf(value));
				} else {
					put(e.getKey(), null);
				}
			}
		}

		@Override
		public String put(String key, String value) {
			return super.put(key, value);
		}

		@Override
		public String toString() {
			// Fallback order is zh_CN, then zh_TW, then en_US, then the first value in the map's
			// iteration order, and finally an empty string for an empty map.
			String s = get("zh_CN");
			if (s != null) {
				return s;
			}
			s = get("zh_TW");
			if (s != null) {
				return s;
			}
			s = get("en_US");
			if (s != null) {
				return s;
			}
			if (size() > 0) {
				return values().iterator().next();
			}
			return "";
		}
	}
}
