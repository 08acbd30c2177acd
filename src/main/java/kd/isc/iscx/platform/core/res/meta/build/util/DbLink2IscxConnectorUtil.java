/*
 * Finds or creates a connector record of type "isc_database_link" bound to a data source's
 * database link. getIscxConnector queries for at most one matching record, ordered by createtime,
 * and loads it in full. When no record matches, it calls newIscxConnector, which saves a new
 * record and returns its id, and then loads that id. Callers must pass a data source that has both
 * a config object and a db link.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 【数据集成转数据流】导入时生成系统连接器
 */
public class DbLink2IscxConnectorUtil {
    /**
     * 获取系统连接器，不存在时新建
     */
    public static DynamicObject getIscxConnector(DataSource srcDataSource) {
        QFilter qFilter = new QFilter("type", "=", "isc_database_link");
        DynamicObjectCollection objects = QueryServiceHelper.query("iscx_connector", "id", new QFilter[]{
                qFilter.and("connection.id", "=", srcDataSource.getDbLink())
        }, "createtime", 1);
        DynamicObject iscxConnector;
        // The query is limited to one row, so the size is 0 or 1, and 0 falls through to creating
        // a record.
        if (objects.size() == 1) {
            iscxConnector = BusinessDataServiceHelper.loadSingle(objects.get(0).get("id"), "iscx_connector");
        } else {
            long id = newIscxConnector(srcDataSource);
            iscxConnector = BusinessDataServiceHelper.loadSingle(id, "iscx_connector");
        }
        return iscxConnector;
    }

    public static long newIscxConnector(DataSource srcDataSource) {
        DynamicObject iscx_connector = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
        DynamicObject config = srcDataSource.getConfig();
        // The id is generated before saving so it can be returned to the caller without reading
        // the record back.
        long id = IDService.get().genLongId();
        iscx_connector.set("id", id);
        // The current time in milliseconds is hashed and appended to the config number so repeated
        // imports from one source get different numbers. The result is then passed through
        // StringUtil.trim with a limit of 30.
        String number = config.getString("number") + "_" + Hash.mur16(System.currentTimeMillis());
        iscx_connector.set("number", StringUtil.trim(number, 30));
        iscx_connector.set("name", config.getString("name"));
        iscx_connector.set("type", "isc_database_link");
        // The db link id is stored in "connection", which is the field getIscxConnector filters on
        // through connection.id, so later lookups find this record.
        iscx_connector.set("connection", srcDataSource.getDbLink());
        iscx_connector.set("remark", ResManager.loadKDString("通过【数据集成转数据流】导入功能自动化创建", "DbLink2IscxConnectorUtil_0", "isc-iscx-platform-formplugin"));
        iscx_connector.set("creator", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{iscx_connector});
        return id;
    }
}
