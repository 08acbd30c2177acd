/*
 * Wraps a table-load definition and lazily resolves, for a database connection, the physical main
 * table and each entry's table paired with its foreign-key field, caching both in volatile fields
 * with double-checked locking. The main table is resolved first, and later calls reject any
 * connection whose config "id" differs from the one cached with it. Static helpers reduce a field
 * map to the columns usable for insert or update.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;

public final class XTable {
    private final XTableLoad xTableLoad;
    /**
     * mainTable and dbLink are written together under the lock; dbLink holds the connection id the
     * cached tables were loaded from.
     */
    private volatile Table mainTable;
    private volatile long dbLink;
    /**
     * Keyed by entry alias; each pair holds the entry's table and its foreign-key field name.
     */
    private volatile Map<String, Pair<Table, String>> entryTables;

    public XTable(XTableLoad xTableLoad) {
        this.xTableLoad = xTableLoad;
    }

    public String getAction() {
        return this.xTableLoad.getAction();
    }

    public List<String> getJudgeFields(String entryAlias) {
        List<String> judgeFields = this.xTableLoad.getJudgeFields().get(entryAlias);
        if (judgeFields != null) {
            return judgeFields;
        }
        // An alias with no candidate-key list is an error rather than an empty list.
        throw new IscBizException(String.format(ResManager.loadKDString("分录“%1$s”没有设置候选键字段。", "XTable_0", "isc-iscx-platform-core", new Object[0]), entryAlias));
    }

    public final Map<String, Pair<Table, String>> getEntryTables(ConnectionWrapper cn) {
        // Called first so a connection-id mismatch is rejected even when entry tables are already
        // cached.
        getMainTable(cn);
        Map<String, Pair<Table, String>> entryTables2 = this.entryTables;
        if (entryTables2 == null) {
            entryTables2 = initEntryTables(cn);
        }
        return entryTables2;
    }

    public final Table getMainTable(ConnectionWrapper cn) {
        Table table = this.mainTable;
        if (table == null) {
            table = initTable(cn);
        } else if (this.dbLink != getDbLink(cn)) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接ID不一致，要求%1$s，实际：%2$s", "XTable_1", "isc-iscx-platform-core", new Object[0]), this.dbLink, getDbLink(cn)));
        }
        return table;
    }

    private long getDbLink(ConnectionWrapper cn) {
        return cn.getConfig().getLong("id");
    }

    private synchronized Table initTable(ConnectionWrapper cn) {
        Table table = this.mainTable;
        // Second null check under the lock: a thread that lost the race returns the winner's table
        // instead of loading it again.
        if (table == null) {
            String tableName = ((DataTable) this.xTableLoad.getDataComb().getMainModel()).getTableName();
            table = ConnectionManager.getTable(cn, tableName);
            // dbLink is written before the volatile mainTable, so a reader that sees a non-null
            // mainTable also sees this id.
            this.dbLink = getDbLink(cn);
            this.mainTable = table;
        }
        return table;
    }

    private synchronized Map<String, Pair<Table, String>> initEntryTables(ConnectionWrapper cn) {
        Map<String, Pair<Table, String>> entryTables2 = this.entryTables;
        if (entryTables2 == null) {
            Map<String, AbstractDataModel> entryModels = this.xTableLoad.getDataComb().getEntryModels();
            entryTables2 = new HashMap<>(entryModels.size());
            // Only aliases present in the foreign-key map get a table; other entry models are
            // skipped.
            for (Map.Entry<String, String> e : this.xTableLoad.getEntryTableFkFields().entrySet()) {
                String entryAlias = e.getKey();
                String entryFk = e.getValue();
                String tableName = ((DataTable) entryModels.get(entryAlias)).getTableName();
                Table table = ConnectionManager.getTable(cn, tableName);
                entryTables2.put(entryAlias, new Pair(table, entryFk));
            }
            this.entryTables = entryTables2;
        }
        return entryTables2;
    }

    public Map<String, Object> getFieldMap() {
        return this.xTableLoad.getFieldMap();
    }

    public Map<String, List<String>> getJudgeFields() {
        return this.xTableLoad.getJudgeFields();
    }

    /**
     * Keeps field-map keys that exist as table columns, in key order; e.g. keys {a, b, x} with
     * columns a, b give [a, b].
     */
    public static List<String> getInsertFields(Map<String, Object> fieldMap, Table table) {
        List<String> fields = new ArrayList<>(fieldMap.size());
        for (String key : fieldMap.keySet()) {
            if (table.findField(key) != null) {
                fields.add(key);
            }
        }
        return fields;
    }

    /**
     * Drops candidate-key fields and primary-key columns; e.g. keys {id, code, name}, judge
     * [code], id primary gives [name].
     */
    public static List<Column> getUpdateFields(Map<String, Object> fieldMap, Table table, List<String> judgeFields) {
        List<Column> fields = new ArrayList<>(fieldMap.size());
        for (String key : fieldMap.keySet()) {
            if (!judgeFields.contains(key)) {
                Column column = table.findField(key);
                if (column != null && !column.isPrimaryKey()) {
                    fields.add(column);
                }
            }
        }
        return fields;
    }
}
