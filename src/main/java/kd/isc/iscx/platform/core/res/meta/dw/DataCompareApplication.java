/*
 * Handles one record: fetches the matching target record through the `$tar` connector, then
 * compares it with the in-memory record under the resource's settings.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractDataApplication;

public class DataCompareApplication extends AbstractDataApplication {
    private DataCompare comp;
    private Connector $tar;

    protected DataCompareApplication(DataCompare res, Connector $tar) {
        super(res);
        this.comp = res;
        this.$tar = $tar;
    }

    @Override
    public Map<String, Object> invoke(Execution e, Map<String, Object> memData) {
        Map<String, Object> dbData = DataCompareUtil.queryOne(this.comp, this.$tar, memData);
        return DataCompareUtil.doCompare(this.comp, memData, dbData);
    }
}
