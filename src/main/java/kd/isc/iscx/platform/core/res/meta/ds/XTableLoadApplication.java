/*
 * Writes one incoming record into tables for an XTableLoad node through the connection's factory,
 * and reports the outcome as a three-key map.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

class XTableLoadApplication extends AbstractDataConsumerApplication {

	private XTable xTable;

	XTableLoadApplication(Connector connector, XTableLoad xTableLoad) {
		super(connector, xTableLoad);

		// The XTable wrapper is created once per application instance and reused by every invoke
		// call.
		this.xTable = new XTable(xTableLoad);
	}

	/**
	 * 执行同步
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> tar) {
		// 把数据库建模的字段数据处理生成新的map
		tar = Util.filter(tar, xTable.getFieldMap());

		Map<String, List<String>> judgeFields = xTable.getJudgeFields();
		Table mainTable = xTable.getMainTable(cn);
		Map<String, Pair<Table, String>> entryTables = xTable.getEntryTables(cn);

		ConnectionFactory factory = cn.getFactory();
		// The node's single action is wrapped in a one-element list. The factory receives the
		// filtered record, the main table, the entry tables keyed by string and each paired with a
		// string, and the judge fields.
		Response res = factory.doDataAction(cn, tar, mainTable, entryTables, judgeFields, Collections.singletonList(xTable.getAction()));

		// The result always has three keys: id and message come straight from the response, and
		// type is converted to a string with D.s.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", res.getId());
		map.put("type", D.s(res.getType()));
		map.put("message", res.getErrorMessage());
		return map;
	}
}
