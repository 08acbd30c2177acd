/*
 * Loads batches of input records into a main database table and its entry tables, choosing per
 * record between insert, update, delete or no-op. For each batch, doBatch looks up existing main
 * rows by their candidate-key fields, classify splits the inputs into new and existing rows,
 * doAction applies the configured action, and the connection is committed once. Entry rows are
 * tied to their parent through a foreign key filled from the main primary key, so the main table
 * is always written before its entries. Input maps are changed in place: primary keys, foreign
 * keys and a "$action" marker are written into them, and outputResult copies the key and the
 * marker to each record's output.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

//XXX 批量情形下，如果在一批中存在相同的唯一键，无法保证正确的处理。
public class XTableBatchLoadApplication extends AbstractDataBatchConsumerApplication {

	/**
	 * Supplies the main and entry table metadata, the candidate-key (judge) fields, the nested
	 * field mappings and the configured action; built once from the load definition.
	 */
	private final XTable xTable;

	XTableBatchLoadApplication(Connector connector, XTableLoad load, int batchSize) {
		super(connector, load, batchSize);
		xTable = new XTable(load);
	}

	@Override
	public void doBatch(DataStream stream, ConnectionWrapper cn, List<AbstractBatchApplication.Data> batch) {
		Table table = xTable.getMainTable(cn);

		// "$" asks for the main table's candidate-key fields; entry tables are asked by their
		// entry field name instead.
		List<String> judgeFields = xTable.getJudgeFields("$");
		List<Map<String, Object>> list = getInput(batch);
		// 查询数据库中当前已有的候选键值和主键的映射关系
		Map<Object, Object> pkMap = queryMainPrimaryKeyMap(cn, table, list, judgeFields);

		//这个地方有bug，batch中可能含有相同的候选键。
		List<Map<String, Object>> for_insert = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> for_update = new ArrayList<Map<String, Object>>();
		// classify stores the found database id into each matched input row, so from here on every
		// for_update row carries its primary key.
		classify(list, pkMap, judgeFields, table, for_insert, for_update);

		doAction(cn, table, judgeFields, for_insert, for_update);

		// One commit after all main and entry statements, so with auto-commit off the whole batch
		// is committed together.
		commit(cn);

		// Runs after doAction, by which point every input row has had "$action" set.
		outputResult(batch, table.getPrimaryKeyName());
	}

	private void outputResult(List<AbstractBatchApplication.Data> batch, String pk) {
		for (AbstractBatchApplication.Data data : batch) {
			Map<String, Object> output = data.getOutput();
			Map<String, Object> input = data.getInput();

			// Rows marked NOP under an _UPDATE action were never inserted, so their id is whatever
			// the input itself held, possibly null.
			output.put("id", input.get(pk));
			output.put("type", input.get("$action"));
		}
	}

	private void commit(ConnectionWrapper cn) {
		// The cast means this consumer works only on JDBC-backed connections; the commit is
		// skipped when auto-commit has already persisted each statement.
		JdbcConnectionWrapper jdbc = (JdbcConnectionWrapper) cn;
		if (!jdbc.getAutoCommit()) {
			jdbc.commit();
		}
	}

	private void doAction(ConnectionWrapper cn, Table table, List<String> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		Map<String, Object> fieldMap = xTable.getFieldMap();

		String action = xTable.getAction();
		// _SAVE writes both groups; each single-purpose action handles one group and marks the
		// other NOP, so every input row ends with exactly one "$action" value.
		switch (action) {
		case "_SAVE":
			insert(cn, table, for_insert, fieldMap, judgeFields);
			update(cn, table, for_update, fieldMap, judgeFields);
			break;
		case "_INSERT":
			insert(cn, table, for_insert, fieldMap, judgeFields);
			setAction(for_update, SaveDataType.NOP);
			break;
		case "_UPDATE":
			update(cn, table, for_update, fieldMap, judgeFields);
			setAction(for_insert, SaveDataType.NOP);
			break;
		case "_DELETE":
			// Delete works only on rows found in the database, which already carry the primary key
			// written by classify.
			delete(cn, table, for_update);
			setAction(for_insert, SaveDataType.NOP);
			break;
		default:
			throw new IscBizException(action + " not supported.");
		}
	}

	private void insert(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_insert, Map<String, Object> fieldMap, List<String> judgeFields) {
		if (for_insert.isEmpty())
			return;
		//先插入主表
		batchInsertEntries(cn, table, for_insert, fieldMap);

		// Must sit between the two inserts: entry rows take their foreign key from the main row's
		// primary key, which may exist only once the database has generated it.
		tryWriteBackPrimaryKey(cn, table, for_insert, fieldMap, judgeFields);

		//再插入分录
		batchInsertEntries(cn, for_insert, fieldMap, table.getPrimaryKeyName());
		setAction(for_insert, SaveDataType.INSERT);
	}

	private void batchInsertEntries(ConnectionWrapper cn, List<Map<String, Object>> for_insert, Map<String, Object> fieldMap, String mainPK) {
		// Maps each entry field name in the input to a pair of the entry table and the name of its
		// foreign-key column.
		Map<String, Pair<Table, String>> entryTables = xTable.getEntryTables(cn);
		for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
			String entryField = e.getKey();
			String entryFK = e.getValue().getB();
			// Flattens the entries of all parent rows so each entry table gets one batch insert;
			// for example, parents with 3 and 2 entries give one batch of 5.
			List<Map<String, Object>> entriesAll = writeBackForeignKey(for_insert, entryField, entryFK, mainPK);
			// The field map nests each entry table's own field map under the entry field name.
			Map<String, Object> entryFieldMap = (Map<String, Object>) fieldMap.get(entryField);
			Table entryTable = e.getValue().getA();

			//插入entryTable
			batchInsertEntries(cn, entryTable, entriesAll, entryFieldMap);
		}
	}

	private List<Map<String, Object>> writeBackForeignKey(List<Map<String, Object>> rows, String entryField, String entryForeignKey, String mainPrimaryKey) {
		List<Map<String, Object>> entriesAll = new ArrayList<Map<String, Object>>(1024);
		for (Map<String, Object> row : rows) {
			// The main primary key must already be in the row, either mapped from the input or
			// written back after the insert.
			Object id = row.get(mainPrimaryKey);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> entries = (List<Map<String, Object>>) row.get(entryField);
			// 回写外键值
			for (Map<String, Object> entry : entries) {
				// Changes the input entry maps themselves, so batchInsert or classify later reads
				// the foreign key from the same maps.
				entry.put(entryForeignKey, id);
			}
			entriesAll.addAll(entries);
		}
		return entriesAll;
	}

	private void tryWriteBackPrimaryKey(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_insert, Map<String, Object> fieldMap, List<String> judgeFields) {
		// 必须回写主键到对象中，后面新增分录时需要使用。
		String primaryKey = table.getPrimaryKeyName();
		// When the primary key is mapped from the input, each row already holds it; otherwise the
		// rows are queried again by candidate key to learn the ids the database generated.
		if (fieldMap.containsKey(primaryKey)) {
			//主键字段已映射，已经有值了。
		} else {
			//主键未映射，由数据库生成，查询回来。

			Map<Object, Object> pkMap = queryMainPrimaryKeyMap(cn, table, for_insert, judgeFields);
			writeBackPrimaryKey(pkMap, for_insert, judgeFields, table);
		}
	}

	private void writeBackPrimaryKey(Map<Object, Object> pkMap, List<Map<String, Object>> for_insert, List<String> judgeFields, Table table) {
		String primaryKey = table.getPrimaryKeyName();
		for (Map<String, Object> row : for_insert) {
			// The key is built the same way mapBy builds it from the query rows, so the lookup
			// matches.
			Object key = getJudgeFieldValues(row, judgeFields, table);
			Object pk = pkMap.get(key);
			if (pk != null) {
				row.put(primaryKey, pk);
			} else {
				// Every row just inserted must be found again by its candidate key; a miss aborts
				// the batch before any entry is inserted.
				throw new RuntimeException("impossible error: " + key + "'s id not found.");
			}
		}
	}

	// for_insert本来就是批量的，可以实现批量提交
	private void batchInsert(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_insert, Map<String, Object> fieldMap) {
		// Placeholders, parameter types and the values of each row all follow this one column
		// order.
		List<String> fields = XTable.getInsertFields(fieldMap, table);
		String sql = TableUtil.prepareInsertSQL(table, fields);

		List<Column> params = new ArrayList<Column>(fields.size());
		List<Integer> types = new ArrayList<Integer>(fields.size());
		for (String name : fields) {
			Column f = table.getField(name);
			params.add(f);
			types.add(f.getSqlType());
		}

		List<List<Object>> batch = new ArrayList<List<Object>>(for_insert.size());
		for (Map<String, Object> input : for_insert) {
			List<Object> row = new ArrayList<Object>(params.size());
			for (Column f : params) {
				// Values are read under the column name, so a mapped column that is missing from
				// the input makes readValue throw.
				readValue(input, f.getName(), f, row, table);
			}
			batch.add(row);
		}

		// All rows run as one JDBC batch of the same prepared INSERT.
		cn.executeBatch(sql, batch, types);
	}

	private void update(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_update, Map<String, Object> fieldMap, List<String> judgeFields) {
		if (for_update.isEmpty())
			return;
		// The main table is updated first; entries depend only on the primary key that classify
		// already wrote into each row.
		batchUpdate(cn, table, for_update, fieldMap, judgeFields);
		batchModifyEntries(cn, for_update, fieldMap, table.getPrimaryKeyName());
		setAction(for_update, SaveDataType.UPDATE);
	}

	private void batchModifyEntries(ConnectionWrapper cn, List<Map<String, Object>> list, Map<String, Object> fieldMap, String mainPK) {
		Map<String, Pair<Table, String>> entryTables = xTable.getEntryTables(cn);
		for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
			String entryField = e.getKey();
			String entryFK = e.getValue().getB();
			List<String> entryJudgeFields = new ArrayList<String>(xTable.getJudgeFields(entryField));//后面会加入外键，所以要复制一个
			Table entryTable = e.getValue().getA();

			//对比分录数据
			Map<Object, Object> pkMap = queryEntryPrimaryKeyMap(cn, entryTable, list, entryJudgeFields, entryFK, mainPK);
			// Foreign keys are written into the input entries before classify, because the entry
			// candidate key now includes the foreign-key field and must match the database rows.
			List<Map<String, Object>> entriesAll = writeBackForeignKey(list, entryField, entryFK, mainPK);

			List<Map<String, Object>> for_insert = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> for_update = new ArrayList<Map<String, Object>>();
			// classify removes every matched entry from pkMap, so what remains are existing
			// entries of these parents that the input no longer contains.
			classify(entriesAll, pkMap, entryJudgeFields, entryTable, for_insert, for_update);

			Map<String, Object> entryFieldMap = (Map<String, Object>) fieldMap.get(entryField);

			//删除、更新、增加分录数据（数据库中有而输入分录中没有的，就删除）
			batchDeleteEntries(cn, entryTable, pkMap.values());
			// The delete just above sees only those leftovers because it runs after classify; run
			// before it, it would delete every existing entry.
			batchUpdateEntries(cn, entryTable, for_update, entryFieldMap, entryJudgeFields);
			batchInsertEntries(cn, entryTable, for_insert, entryFieldMap);
		}
	}

	private void batchUpdateEntries(ConnectionWrapper cn, Table entryTable, List<Map<String, Object>> for_update, Map<String, Object> entryFieldMap, List<String> entryJudgeFields) {
		if (for_update.isEmpty())
			return;
		batchUpdate(cn, entryTable, for_update, entryFieldMap, entryJudgeFields);
	}

	private void batchInsertEntries(ConnectionWrapper cn, Table entryTable, //
			List<Map<String, Object>> for_insert, Map<String, Object> entryFieldMap) {
		if (for_insert.isEmpty())
			return;
		batchInsert(cn, entryTable, for_insert, entryFieldMap);
	}

	// 批量删除分录
	private void batchDeleteEntries(ConnectionWrapper cn, Table entryTable, Collection<Object> ids) {
		// Empty means every existing entry was matched, so no DELETE is issued.
		if (ids.isEmpty())
			return;

		// Leftover entries are deleted by the entry primary key alone.
		List<Column> judgeFields = D.asList(new Column[] { entryTable.getPrimaryKey() });
		String sql = TableUtil.prepareDeleteSQL(entryTable, judgeFields);
		List<Integer> types = TableUtil.prepareParamTypes(judgeFields);

		List<List<Object>> batch = prepareBatchForDelete(entryTable, ids);
		cn.executeBatch(sql, batch, types);
	}

	// 根据外键查询分录表，得到候选键和分录主键的映射表
	private Map<Object, Object> queryEntryPrimaryKeyMap(ConnectionWrapper cn, Table table, List<Map<String, Object>> list, List<String> judgeFields, String entryFK, String mainPK) {
		// This adds to the caller's list, which is why batchModifyEntries passes a copy; the
		// foreign key keeps keys apart per parent, so the same candidate value under two parents
		// gives two keys.
		if (!judgeFields.contains(entryFK)) {
			//外键加入judgekey
			judgeFields.add(entryFK);
		}

		//select field1, field2, primary_key from table where 
		StringBuilder sql = new StringBuilder();
		appendSelect(sql, table, judgeFields);
		appendFrom(sql, table);
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		// One IN filter fetches all existing entries of every parent in the list; the list is
		// non-empty because update returns early on an empty batch.
		appendWhere4Entry(sql, table, entryFK, mainPK, list, values, types);

		JdbcConnectionWrapper jdbc = (JdbcConnectionWrapper) cn;
		List<DataRow> rows = DbUtil.executeList(jdbc, sql.toString(), values, types);

		// mapBy throws if two existing entries share both candidate values and foreign key.
		Map<Object, Object> pkMap = mapBy(rows, judgeFields, table);

		return pkMap;
	}

	private void appendWhere4Entry(StringBuilder sql, Table table, String entryFK, String mainPK, List<Map<String, Object>> list, List<Object> values, List<Integer> types) {
		Column fk = table.getField(entryFK);
		DataType t = fk.getDataType();

		sql.append(" WHERE ").append(fk.getBinding()).append(" IN (");
		for (Map<String, Object> row : list) {
			// The comma test relies on values being empty when this method is called.
			if (values.size() > 0)
				sql.append(',');
			sql.append('?');
			//这里的值是基础档案的主键值
			Object value = t.narrow(row.get(mainPK));//try use the dynamic type of field.
			// The parent key is narrowed with the foreign-key column's type, so the parameter
			// matches the column it filters on.
			values.add(t.forSave(value));
			types.add(fk.getOrginalSqlType());
		}
		sql.append(')');
	}

	private void batchUpdate(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_update, Map<String, Object> fieldMap, List<String> judgeFields) {
		List<Column> setFields = XTable.getUpdateFields(fieldMap, table, judgeFields);// 不包括主键和候选键。
		// With nothing to set besides keys, no UPDATE runs; the main rows are still marked UPDATE
		// by update.
		if (setFields.isEmpty())
			return;

		List<Column> primaryKeys = D.asList(new Column[] { table.getPrimaryKey() });
		String sql = TableUtil.prepareUpdateSQL(table, setFields, primaryKeys);
		// Parameter types are the set fields followed by the primary key, the same order
		// prepareBatchForUpdate fills each row.
		List<Integer> types = TableUtil.prepareParamTypes(setFields, primaryKeys);

		List<List<Object>> batch = prepareBatchForUpdate(table, for_update, setFields);
		cn.executeBatch(sql, batch, types);
	}

	private List<List<Object>> prepareBatchForUpdate(Table table, List<Map<String, Object>> for_update, List<Column> setFields) {
		List<List<Object>> batch = new ArrayList<List<Object>>(for_update.size());
		for (Map<String, Object> input : for_update) {
			List<Object> row = new ArrayList<Object>(setFields.size() + 1);
			for (Column f : setFields) {
				readValue(input, f.getName(), f, row, table);
			}
			// The primary key goes last because it fills the WHERE placeholder.
			readValue(input, table.getPrimaryKeyName(), table.getPrimaryKey(), row, table);
			batch.add(row);
		}
		return batch;
	}

	private void delete(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_update) {
		if (for_update.isEmpty())
			return;
		String mainPK = table.getPrimaryKeyName();
		//for_update中所有的对象，应该是在基础档案、分录中都找到了。
		batchDelete(cn, table, for_update, mainPK, mainPK);
		// Entries are deleted where the foreign key equals the main primary key; those values come
		// from the input rows, so deleting the main rows first does not lose them.
		batchDeleteEntries(cn, for_update, mainPK);

		setAction(for_update, SaveDataType.DELETE);
	}

	private void batchDeleteEntries(ConnectionWrapper cn, List<Map<String, Object>> for_update, String mainPK) {
		Map<String, Pair<Table, String>> entryTables = xTable.getEntryTables(cn);
		for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
			String entryFK = e.getValue().getB();
			Table entryTable = e.getValue().getA();

			// Filters each entry table on its foreign-key column, so all entries of the deleted
			// parents are removed.
			batchDelete(cn, entryTable, for_update, entryFK, mainPK);
		}
	}

	private void batchDelete(ConnectionWrapper cn, Table table, List<Map<String, Object>> for_update, String filter_column_field, String filter_value_field) {
		// A one-column equality filter, with one parameter row per input row.
		List<Column> judgeFields = D.asList(new Column[] { table.getField(filter_column_field) });
		String sql = TableUtil.prepareDeleteSQL(table, judgeFields);
		List<Integer> types = TableUtil.prepareParamTypes(judgeFields);

		List<List<Object>> batch = prepareBatchForDelete(table, for_update, filter_column_field, filter_value_field);
		cn.executeBatch(sql, batch, types);
	}

	private List<List<Object>> prepareBatchForDelete(Table entryTable, Collection<Object> ids) {
		List<List<Object>> batch = new ArrayList<List<Object>>(ids.size());
		DataType t = entryTable.getPrimaryKey().getDataType();
		for (Object id : ids) {
			List<Object> row = new ArrayList<Object>(1);
			// Ids come straight from a query result, so they are only converted for save, without
			// the narrow step readValue applies.
			row.add(t.forSave(id));
			batch.add(row);
		}
		return batch;
	}

	private List<List<Object>> prepareBatchForDelete(Table table, List<Map<String, Object>> for_update, String filter_column_field, String filter_value_field) {
		List<List<Object>> batch = new ArrayList<List<Object>>(for_update.size());
		//filed: single -- 基础档案主键： entry -- 分录中的外键
		Column filter_column = table.getField(filter_column_field);
		for (Map<String, Object> input : for_update) {
			List<Object> row = new ArrayList<Object>(1);
			// For entries the column and the source differ: the column is the foreign key, while
			// the value is read from the row under the main primary key name.
			readValue(input, filter_value_field, filter_column, row, table);
			batch.add(row);
		}
		return batch;
	}

	// 从输入中按key取值，转换为字段类型后加入参数行
	private void readValue(Map<String, Object> input, String key, Column field, List<Object> row, Table table) {
		DataType t = field.getDataType();
		Object outerValue = input.get(key);
		// Only a missing key is an error; a key present with a null value is passed on, so
		// {x=null} writes NULL while {} throws.
		if (outerValue == null && !input.containsKey(key)) {
			String ml_format = ResManager.loadKDString("数据表（%1$s）的字段（%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。", "DataTableBatchLoadApplication_9", "isc-iscx-platform-core",
					new Object[0]);
			String message = String.format(ml_format, table, key);
			throw new IscBizException(message);
		}
		// narrow converts the input to the column's type, then forSave turns it into the value
		// bound to the statement.
		row.add(t.forSave(t.narrow(outerValue)));//try use the dynamic type of field.
	}

	private void setAction(List<Map<String, Object>> list, SaveDataType type) {
		for (Map<String, Object> row : list) {
			// The marker outputResult reports as the record type; a later call overwrites an
			// earlier one.
			row.put("$action", type);
		}
	}

	private static void classify(List<Map<String, Object>> list, Map<Object, Object> pkMap, List<String> judgeFields, Table table, List<Map<String, Object>> for_insert,
			List<Map<String, Object>> for_update) {
		String primaryKey = table.getPrimaryKeyName();
		for (Map<String, Object> row : list) {
			Object key = getJudgeFieldValues(row, judgeFields, table);
			// remove rather than get: each database row can be claimed by one input row, and
			// whatever remains in pkMap afterwards is the set of unmatched database rows.
			Object pk = pkMap.remove(key);
			if (pk == null) {
				for_insert.add(row);
			} else {
				// The UPDATE WHERE clause and the later foreign-key write-back both read this id
				// from the row.
				row.put(primaryKey, pk);
				for_update.add(row);
			}
		}
	}

	// 根据候选键字段查询数据表主对象，得到候选键和主键的映射表
	private Map<Object, Object> queryMainPrimaryKeyMap(ConnectionWrapper cn, Table table, List<Map<String, Object>> list, List<String> judgeFields) {
		//select field1, field2, primary_key from table where 
		StringBuilder sql = new StringBuilder();
		appendSelect(sql, table, judgeFields);
		appendFrom(sql, table);

		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		appendWhere4Main(sql, table, judgeFields, list, values, types); //查询根据候选值字段和查询后关心的字段

		JdbcConnectionWrapper jdbc = (JdbcConnectionWrapper) cn;
		List<DataRow> rows = DbUtil.executeList(jdbc, sql.toString(), values, types);

		Map<Object, Object> pkMap = mapBy(rows, judgeFields, table);

		return pkMap;
	}

	private List<Map<String, Object>> getInput(List<AbstractBatchApplication.Data> batch) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(batch.size());
		for (AbstractBatchApplication.Data data : batch) {
			list.add(data.getInput());
		}
		return list;
	}

	private static Map<Object, Object> mapBy(List<DataRow> rows, List<String> judgeFields, Table entryTable) {
		String primaryKey = entryTable.getPrimaryKeyName();
		Map<Object, Object> map = new HashMap<Object, Object>(rows.size());
		for (DataRow row : rows) {
			Object key = getJudgeFieldValues(row, judgeFields, entryTable);
			Object pk = row.get(primaryKey);
			// A second row with the same candidate key aborts the batch, since it would be unclear
			// which database row an input should update.
			if (map.put(key, pk) != null) {
				String message = ResManager.loadKDString("根据候选键字段“%1$s”值“%2$s”从数据库表“%3$s”中查询到多行数据，请先修复目标库数据表中的数据，要求候选键字段值必须具有唯一性。",
						"XTableBatchLoadApplication_1", "isc-iscx-platform-core", new Object[0]);
				throw new IscBizException(String.format(message, judgeFields, key, entryTable.getName()));
			}
		}
		return map;
	}

	//取出judgeFields中的值，有些是一个字段，有些是多个字段
	private static Object getJudgeFieldValues(Map<String, Object> row, List<String> judgeFields, Table table) {
		// A single field is keyed by its value narrowed to the column type, several fields by a
		// Tuple of those values in judgeFields order, so input maps and DataRows give equal keys.
		if (judgeFields.size() == 1)
			return table.getField(judgeFields.get(0)).narrow(row.get(judgeFields.get(0)));

		//多字段唯一键
		List<Object> values = new ArrayList<Object>(judgeFields.size());
		for (String key : judgeFields) {
			values.add(table.getField(key).narrow(row.get(key)));
		}
		return new Tuple(values);
	}

	private static void appendWhere4Main(StringBuilder sql, Table table, List<String> judgeFields, List<Map<String, Object>> batch, List<Object> values, List<Integer> types) {
		sql.append(" WHERE ");
		// One field gives an IN list; several fields give an OR of AND groups, one group per input
		// row.
		if (judgeFields.size() == 1) {
			appendInFilter(sql, table, judgeFields, batch, values, types);
		} else {
			// For example, fields a, b and two rows give a = ? AND b = ? OR a = ? AND b = ?, with
			// values a1, b1, a2, b2; AND binds tighter than OR, so no parentheses are needed.
			appendOrFilter(sql, table, judgeFields, batch, values, types);
		}
	}

	private static void appendOrFilter(StringBuilder sql, Table table, List<String> judgeFields, List<Map<String, Object>> batch, List<Object> values, List<Integer> types) {
		for (Map<String, Object> row : batch) {
			// The separator test uses values, so the list must be empty at the start.
			if (values.size() > 0)
				sql.append(" OR ");
			boolean first = true;
			for (String judgeKey : judgeFields) {
				if (first)
					first = false;
				else
					sql.append(" AND ");
				Column judgeField = table.getField(judgeKey);
				sql.append(judgeField.getBinding()).append(" = ?");
				DataType t = judgeField.getDataType();
				Object value = t.narrow(row.get(judgeKey));//try use the dynamic type of field.
				values.add(t.forSave(value));
				types.add(judgeField.getOrginalSqlType());
			}
		}
	}

	private static void appendInFilter(StringBuilder sql, Table table, List<String> judgeFields, List<Map<String, Object>> batch, List<Object> values, List<Integer> types) {
		String judgeKey = judgeFields.get(0);
		Column judgeField = table.getField(judgeKey);
		DataType t = judgeField.getDataType();

		sql.append(judgeField.getBinding()).append(" IN (");
		for (Map<String, Object> row : batch) {
			if (values.size() > 0)
				sql.append(',');
			sql.append('?');
			Object value = t.narrow(row.get(judgeKey));//try use the dynamic type of field.
			values.add(t.forSave(value));
			types.add(judgeField.getOrginalSqlType());
		}
		sql.append(')');
	}

	private static void appendFrom(StringBuilder sql, Table table) {
		// The quoted table name is used in FROM, while columns use their bindings.
		sql.append(" FROM ").append(table.getQuotedName());
	}

	private static void appendSelect(StringBuilder sql, Table table, List<String> judgeFields) {
		sql.append("SELECT ");
		for (String field : judgeFields) {
			// The comma test compares against the prefix length, so sql must be empty before this
			// call.
			if (sql.length() > "SELECT ".length())
				sql.append(", ");
			sql.append(table.getField(field).getBinding());
		}

		// The primary key is appended unless it is itself a candidate key, so mapBy can always
		// read it from each returned row.
		if (!judgeFields.contains(table.getPrimaryKeyName())) {
			sql.append(", ").append(table.getPrimaryKey().getBinding());
		}
	}

}
