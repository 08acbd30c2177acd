/*
 * Base class for data-handling resources that read one data model and produce another. The
 * constructor reads the input and output model ids from details and rejects a handler whose two
 * ids are equal. It then resolves both models from the resource cache into final fields that
 * subclasses and the getters share.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * 数据映射处理的抽象类。
 * 映射是指，将输入数据模型的数据，根据规则，转换成另外一种数据模型的数据。
 */
public abstract class AbstractDataHandler extends Resource implements DataHandler {

    protected final AbstractDataModel input;
    protected final AbstractDataModel output;

    protected AbstractDataHandler(long id, String number, String name, ResourceType resourceType,
                                  Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        long input = D.l(ResourceUtil.getValue(details, "input", "id"));
        long output = D.l(ResourceUtil.getValue(details, "output", "id"));
        // Only ids are compared, so input id 42 with output id 42 throws IllegalArgumentException
        // naming this resource's number before any cache lookup.
        if (input == output) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据映射的输入/输出不能相同，该资源的编码是：%s。",
                            "AbstractDataMapping_3", "isc-iscx-platform-core"), number));
        }
        // The casts require the cached resources to be data models; a resource of another type
        // fails here with ClassCastException.
        this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
        this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);
    }

    public final AbstractDataModel getInput() {
        return input;
    }

    public final AbstractDataModel getOutput() {
        return output;
    }

}
