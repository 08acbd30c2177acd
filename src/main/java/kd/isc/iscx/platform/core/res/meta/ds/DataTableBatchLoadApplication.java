/*
 * Writes batches of records into the relational table named by the input data model of a
 * DataTableLoad. doBatch chooses a path from the configured data action. "_INSERT_WITHOUT_CHECK"
 * inserts blindly, "_UPSERT" delegates to the database factory keyed on the table's primary key,
 * and the remaining actions split rows into existing and new before inserting, updating, or
 * ignoring each group. Rows are split with a single IN query when there is one judge field, and
 * with the connection's classify call when there are several. The write paths finish with setFlag,
 * which records id, type and message in each Data's output map. Table metadata is fetched once and
 * cached in a volatile field shared across threads.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

class DataTableBatchLoadApplication extends AbstractDataBatchConsumerApplication {

    private DataTableLoad dataTableLoad;
    /**
     * Filled lazily through getTable/initTable using double-checked locking, so
     * ConnectionManager.getTable runs at most once per instance.
     */
    private volatile Table table;

    DataTableBatchLoadApplication(Connector connector, DataTableLoad dataTableLoad, int batchSize) {
        super(connector, dataTableLoad, batchSize);
        this.dataTableLoad = dataTableLoad;
    }

    /**
     * The fast path reads the volatile field once into a local and only enters the synchronized
     * initTable while it is still null.
     */
    private final Table getTable(ConnectionWrapper cn) {
        Table table = this.table;
        if (table == null) {
            table = initTable(cn);
        }
        return table;
    }

    /**
     * The recheck under the lock means that when two threads both saw null in getTable, only the
     * first one performs the lookup and the second reuses its result.
     */
    private synchronized Table initTable(ConnectionWrapper cn) {
        Table table = this.table;
        if (table == null) {
            String tableName = ((DataTable) dataTableLoad.getInput()).getTableName();
            this.table = table = ConnectionManager.getTable(cn, tableName);
        }
        return table;
    }

    @Override
    public void doBatch(DataStream stream, ConnectionWrapper cn, List<AbstractBatchApplication.Data> batch) {
        Table table = getTable(cn);
        // This path skips classification, so rows whose keys already exist are inserted again and
        // any duplicate-key error comes from the database.
        if ("_INSERT_WITHOUT_CHECK".equals(dataTableLoad.getDataAction())) {
            batchInsert(cn, table, batch);
        } else {
            if (isUpsert()) {
                doBatchUpsert(cn, table, batch);
            } else {
                List<Data> for_insert = new ArrayList<>();
                List<Data> for_update = new ArrayList<>();
                // classifyTargets only fills the two lists. doBatchAction then decides, according
                // to the action, what to do with each list.
                classifyTargets(cn, table, batch, for_insert, for_update);
                doBatchAction(cn, table, for_insert, for_update);
            }
        }
    }


    private boolean isUpsert() {
        String action = dataTableLoad.getDataAction();
        return TableAction._UPSERT.name().equals(action);
    }

    private void doBatchUpsert(ConnectionWrapper cn, Table table, List<Data> batch) {
        List<Column> primaryKeys = table.getPrimaryKeys();
        // Upsert requires a primary key. Without one the whole batch fails before anything is
        // written.
        if (primaryKeys.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("目标数据表[%1$s]不存在主键，不允许执行批量upsert操作，请调整表结构创建好主键后再重新尝试。",
                    "DataTableBatchLoadApplication_13", "isc-iscx-platform-core", new Object[0]), table.getName());
            throw new IllegalArgumentException(msg);
        }

        // The Data input maps themselves are passed to the upsert, not copies.
        List<Map<String, Object>> batchlist = new ArrayList<>(batch.size());
        for (Data data : batch) {
            Map<String, Object> input = data.getInput();
            batchlist.add(input);
        }

        List<String> judgeFields = dataTableLoad.getJudgeFields();
        // Upsert columns are taken from the first row's keys only, so every row is treated as
        // having the first row's field set. An empty batch makes get(0) throw
        // IndexOutOfBoundsException.
        List<Column> fields = findParams(table, batchlist.get(0));

        cn.getFactory().doBatchUpsert(cn, table, fields, judgeFields, batchlist);
        // Every row is flagged SAVE with no message, whether the database inserted or updated it.
        setFlag(table, batch, SaveDataType.SAVE.name(), null);
    }

    // columns of the table that appear as keys in the given row
    public static List<Column> findParams(Table table, Map<String, Object> row) {
        // Keys with no matching table column are dropped, and the column order follows the map's
        // iteration order.
        List<Column> fields = new ArrayList<>(row.size());
        for (String name : row.keySet()) {
            if (table.hasField(name)) {
                fields.add(table.getField(name));
            }
        }
        return fields;
    }

    private void classifyTargets(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert, List<Data> for_update) {
        List<String> judgeFields = dataTableLoad.getJudgeFields();
        // Exactly one judge field takes the query path. Any other count, including zero, goes to
        // classify.
        if (judgeFields.size() == 1) {
            handleOneKey(cn, table, batch, for_insert, for_update, judgeFields.get(0));
        } else {
            handleMultiKey(cn, table, batch, for_insert, for_update, judgeFields);
        }
    }

    private void handleMultiKey(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert, List<Data> for_update, List<String> judgeFields) {
        List<Column> fields = getColumns(table, judgeFields);
        // getBatch0 writes a "#" position tag into each Data's own input map. collectData later
        // uses that tag to map the classified maps back to Data entries. For example, if classify
        // puts the maps tagged 0 and 2 into the insert list, for_insert receives batch.get(0) and
        // batch.get(2).
        List<Map<String, Object>> batch0 = getBatch0(batch);
        List<Map<String, Object>> for_insert0 = new ArrayList<>();
        List<Map<String, Object>> for_update0 = new ArrayList<>();
        cn.classify(table, batch0, fields, for_insert0, for_update0);
        collectData(batch, for_insert, for_insert0);
        collectData(batch, for_update, for_update0);
    }

    private void collectData(List<Data> batch, List<Data> target, List<Map<String, Object>> classified) {
        for (Map<String, Object> item : classified) {
            // The tag is removed from each classified map as it is read, so it does not travel on
            // as a field value.
            int index = D.i(item.remove("#"));
            target.add(batch.get(index));
        }
    }

    private List<Map<String, Object>> getBatch0(List<Data> batch) {
        List<Map<String, Object>> batch0 = new ArrayList<>(batch.size());
        int index = -1;
        for (Data data : batch) {
            Map<String, Object> item = data.getInput();
            item.put("#", ++index);
            batch0.add(item);
        }
        return batch0;
    }

    private List<Column> getColumns(Table table, List<String> fields) {
        List<Column> columns = new ArrayList<>(fields.size());
        for (String key : fields) {
            columns.add(table.getField(key));
        }
        return columns;
    }

    private void handleOneKey(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert, List<Data> for_update, String judgeField) {
        // hash key mapping
        Column column = table.getField(judgeField);
        // Keys are narrowed to the column's type so they compare equal to the values read back
        // from the database.
        Map<Object, Data> key_mapping = constructKeyMapping(batch, judgeField, column);

        // select exists
        ObjectReader<DataRow> reader = queryExistsKeys(cn, table, column, batch, key_mapping);
        try {
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                // Removing matched keys leaves only the unmatched ones in the map. For example,
                // with batch keys A, B, C and a query that returns only B, B goes to update and A,
                // C go to insert, in HashMap order rather than batch order.
                Data data = key_mapping.remove(item.getValue(0));
                if (data != null) {
                    for_update.add(data);
                }
            }

            for_insert.addAll(key_mapping.values());
        } finally {
            reader.close();
        }
    }

    private ObjectReader<DataRow> queryExistsKeys(ConnectionWrapper cn, Table table, Column column, List<Data> batch,
                                                   Map<Object, Data> key_mapping) {
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String sql = generateJudgeSQL(cn, table, column, key_mapping.keySet(), values,
                types);
        return cn.executeQuery(sql, values, types);
    }

    private String generateJudgeSQL(ConnectionWrapper cn, Table table, Column column, Set<Object> keys,
                                    List<Object> values, List<Integer> types) {
        StringBuilder sb = new StringBuilder();
        // This builds "select col from table where col in ( ? , ? ... )" with one placeholder per
        // distinct key. All keys go in a single statement with no chunking.
        sb.append("select ").append(column.getBinding()).append(" from ").append(table.getQuotedName())
                .append(" where ").append(column.getBinding()).append(" in ( ");

        DataType dataType = column.getDataType();
        int sqlType = column.getSqlType();

        for (Object key : keys) {
            // The comma test relies on values arriving empty from queryExistsKeys, so it is
            // skipped only before the first placeholder.
            if (!values.isEmpty()) {
                sb.append(',');
            }
            // Each key is converted with the column's forSave and bound with the column's SQL
            // type, so values and types stay parallel.
            values.add(dataType.forSave(key));
            types.add(sqlType);
            sb.append(" ? ");
        }

        sb.append(')');
        return sb.toString();
    }

    private Map<Object, Data> constructKeyMapping(List<Data> batch, String field, Column column) {
        Map<Object, Data> key_mapping = new HashMap<>(batch.size());
        for (Data data : batch) {
            Object value = data.getInput().get(field);
            // Two rows whose narrowed keys are equal abort the batch. For example, two rows with
            // key 7 raise an error naming the field and the raw value 7. HashMap accepts null
            // keys, so two null keys also count as a duplicate.
            Object dup = key_mapping.put(column.narrow(value), data);
            if (dup != null) {
                throw new IscBizException(String.format(
                        ResManager.loadKDString("根据字段（%1$s）对目标数据进行唯一性检查，发现其中存在重复值（%2$s），请修改方案中选择的候选键字段。",
                                "DataTableBatchLoadApplication_7", "isc-iscx-platform-core", new Object[0]), field, value));
            }
        }
        return key_mapping;
    }

    private void doBatchAction(ConnectionWrapper cn, Table table, List<Data> for_insert, List<Data> for_update) {
        String action = dataTableLoad.getDataAction();
        // "_SAVE" writes both groups. "_INSERT" and "_UPDATE" each write one group and flag the
        // other as NOP with a reason. Any other action throws. "_UPSERT" and
        // "_INSERT_WITHOUT_CHECK" never reach this switch.
        switch (action) {
            case "_SAVE":
                batchInsert(cn, table, for_insert);
                batchUpdate(cn, table, for_update);
                break;
            case "_INSERT":
                batchInsert(cn, table, for_insert);
                setFlag(table, for_update, "NOP",
                        ResManager.loadKDString("忽略已存在的数据", "DataTableBatchLoadApplication_10", "isc-iscx-platform-core", new Object[0]));
                break;
            case "_UPDATE":
                batchUpdate(cn, table, for_update);
                setFlag(table, for_insert, "NOP",
                        ResManager.loadKDString("忽略不存在的数据", "DataTableBatchLoadApplication_11", "isc-iscx-platform-core", new Object[0]));
                break;
            default:
                throw new IscBizException(String.format(
                        ResManager.loadKDString("不支持的类型：%s", "DataTableBatchLoadApplication_8", "isc-iscx-platform-core", new Object[0]), action));
        }
    }

    private void batchUpdate(ConnectionWrapper cn, Table table, List<Data> for_update) {
        if (for_update.isEmpty()) {
            return;
        }
        // If no update fields are configured, the existing rows are flagged NOP instead of running
        // an UPDATE.
        List<Column> setFields = getColumns(table, dataTableLoad.getUpdateFields());
        if (setFields.isEmpty()) {
            setFlag(table, for_update, "NOP", ResManager.loadKDString("没有可修改的字段", "DataTableBatchLoadApplication_12", "isc-iscx-platform-core", new Object[0]));
            return;
        }

        List<Column> judgeFields = getColumns(table, dataTableLoad.getJudgeFields());
        // Parameters are ordered set fields first, then judge fields. The SQL, the row values from
        // prepareBatchForUpdate, and the types from prepareParamTypes must all keep this same
        // order.
        String sql = TableUtil.prepareUpdateSQL(table, setFields, judgeFields);
        List<List<Object>> batch = prepareBatchForUpdate(for_update, setFields, judgeFields);
        List<Integer> types = TableUtil.prepareParamTypes(setFields, judgeFields);
        cn.executeBatch(sql, batch, types);
        setFlag(table, for_update, "UPDATE", null);
    }

    private List<List<Object>> prepareBatchForUpdate(List<Data> for_update, List<Column> setFields, List<Column> judgeFields) {
        List<List<Object>> batch = new ArrayList<>(for_update.size());
        for (Data data : for_update) {
            List<Object> row = new ArrayList<>(setFields.size() + judgeFields.size());
            Map<String, Object> input = data.getInput();
            for (Column f : setFields) {
                readValue(input, f, row);
            }
            for (Column f : judgeFields) {
                readValue(input, f, row);
            }
            batch.add(row);
        }
        return batch;
    }

    private void readValue(Map<String, Object> input, Column field, List<Object> row) {
        DataType t = field.getDataType();
        String key = field.getName();

        Object outerValue = input.get(key);
        // An explicit null value is allowed and written as null. Only a key that is missing from
        // the input map is an error.
        if (outerValue == null) {
            if (!input.containsKey(key)) {
                throw new IscBizException(String.format(ResManager.loadKDString(
                        "数据表（%1$s）的字段（%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。","DataTableBatchLoadApplication_9",
                        "isc-iscx-platform-core", new Object[0]), dataTableLoad.getInput(), key));
            }
        }

        // The value is first narrowed to the column's type, then converted to its storage form for
        // binding.
        row.add(t.forSave(t.narrow(outerValue)));
    }

    private void batchInsert(ConnectionWrapper cn, Table table, List<Data> for_insert) {
        if (for_insert.isEmpty()) {
            return;
        }
        // Insert columns come from the configured insert fields, and every row must contain each
        // of them as a key, otherwise readValue throws.
        List<String> fields = dataTableLoad.getInsertFields();
        String sql = TableUtil.prepareInsertSQL(table, fields);
        List<Column> params = new ArrayList<>(fields.size());
        List<Integer> types = new ArrayList<>(fields.size());
        for (String name : fields) {
            Column f = table.getField(name);
            params.add(f);
            types.add(f.getSqlType());
        }
        List<List<Object>> batch = new ArrayList<>(for_insert.size());
        for (Data data : for_insert) {
            List<Object> row = new ArrayList<>(params.size());
            Map<String, Object> input = data.getInput();
            for (Column f : params) {
                readValue(input, f, row);
            }
            batch.add(row);
        }
        // All rows go to the database in one executeBatch call before any row is flagged INSERT.
        cn.executeBatch(sql, batch, types);
        setFlag(table, for_insert, "INSERT", null);
    }

    private void setFlag(Table table, List<Data> list, String flag, String reason) {
        // id is copied from the input's value under the table's primary key name, or set to null
        // when getPrimaryKeyName returns null. A null reason leaves message null.
        String pk = table.getPrimaryKeyName();
        for (Data data : list) {
            Map<String, Object> output = data.getOutput();
            output.put("id", pk == null ? null : data.getInput().get(pk));
            output.put("type", flag);
            output.put("message", reason);
        }
    }


}
