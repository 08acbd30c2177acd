// Stand-in for the platform: a query condition (=, >, in, ... on dotted property paths) chained left to right with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> chain = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		chain.add(new Object[] { "AND", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		chain.add(new Object[] { "OR", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** SQL over the entity's table; values are appended to params in order. */
	public String toSql(DynamicObjectType type, List<Object> params) {
		String sql = EntityStore.condition(type, property, cp, value, params);
		for (Object[] link : chain) {
			sql = "(" + sql + ") " + link[0] + " (" + ((QFilter) link[1]).toSql(type, params) + ")";
		}
		return sql;
	}
}
