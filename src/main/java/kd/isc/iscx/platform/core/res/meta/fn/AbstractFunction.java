/*
 * Base class for function resources. Subclasses supply the body through invoke and declare the
 * input and output field lists. test runs that body without a system connection, after
 * MockTestUtil turns a map of input values into a positional argument array.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

/**
 * 函数资源的抽象类
 */
public abstract class AbstractFunction extends Resource {

    protected AbstractFunction(long id, String number, String name, ResourceType resourceType,
                               Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }

    /**
     * 是否需要Connector
     */
    public abstract boolean requiresConnector();

    /**
     * 函数调用，该方法将执行函数体代码。
     *
     * @param connection：所引用的系统连接
     * @param args：所传递的参数值
     * @return：函数所执行的结果值
     */
    public abstract Object invoke(ConnectionWrapper connection, Object[] args);

    /**
     * 获取函数的入参定义
     **/
    public abstract List<IscApiParam.Field> getInputs();

    /**
     * 获取函数的出参定义
     **/
    public abstract List<IscApiParam.Field> getOutputs();

    /**
     * 测试函数，不使用系统连接
     *
     * @param data：数据，如果有入参，就会是入参值
     */
    public Object test(Object data) {
        // The cast requires data to be a Map, from which MockTestUtil builds the argument array
        // for this function.
        Object[] args = MockTestUtil.getFuncInputsForMap(this, (Map<String, Object>) data);

        // The connection is null here, so any invoke reached from test must work without a system
        // connection.
        return invoke(null, args);
    }

}
