/*
 * Exposes a stored web API to scripts under an alias. On the first call, call loads the WebApi by
 * id and caches it. It then fetches the ConnectionWrapper stored in the script context under the
 * connector name and sends the arguments through WebApiDispatcher. When the API's request body
 * root is an array the batch path is taken, otherwise the single-object path. Both paths read the
 * same argument layout of body, headers and query parameters.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 如果JS要通过别名来调用函数，需要将函数包装成NativeFunction形式<br>
 * NativeFunction#call 通过ctx中携带的connector来查找到对应的Connection对象进行执行<br>
 */
public final class XWebApiWrapper implements NativeFunction {
    private String alias;
    /**
     * Name of the script-context entry that holds the ConnectionWrapper, not the connection
     * itself.
     */
    private String connector;
    private long functionId;

    private WebApi function;

    public XWebApiWrapper(long resourceId, String alias, String connector) {
        this.alias = alias;
        this.connector = connector;
        this.functionId = resourceId;
    }

    @Override
    public String name() {
        return alias;
    }


    public Object call(ScriptContext ctx, Object[] args) {
        WebApi function = this.function;
        if (function == null) {
            // Loaded lazily on the first call; later calls reuse the cached WebApi.
            this.function = function = WebApi.get(functionId);
        }

        ConnectionWrapper cn = (ConnectionWrapper) Util.get(ctx, connector);

        if (function.reqBodyRootTypeIsArrays()) {
            return executeList(args, function, cn);
        } else {
            return executeMap(args, function, cn);
        }
    }

    /**
     * 批量提交
     */
    private Object executeList(Object[] args, WebApi function, ConnectionWrapper cn) {
        List<Map<String, Object>> body;
        // Zero arguments send an empty list; otherwise args[0] must be a List of maps.
        if (args.length == 0) {
            body = new ArrayList<>(1);
        } else {
            body = (List<Map<String, Object>>) args[0];
        }
        // 支持 body/headers/params
        if (args.length == 3) {
            Map<String, Object> head = (Map<String, Object>) args[1];
            Map<String, Object> queryParam = (Map<String, Object>) args[2];
            // Used only for exactly three arguments (body, headers, query parameters). With one or
            // two arguments, for example an args array of length 2, the second argument is ignored
            // and empty header and parameter maps are sent.
            return WebApiDispatcher.executeBatchWithConnection(function, body, head, queryParam, cn);
        } else {
            return WebApiDispatcher.executeBatchWithConnection(function, body, new HashMap<>(), new HashMap<>(),cn);
        }
    }

    /**
     * 单条json内容提交
     */
    private static Object executeMap(Object[] args, WebApi function, ConnectionWrapper cn) {
        Map<String, Object> body;
        if (args.length == 0) {
            // Same argument layout as executeList, but the body is a single map; zero arguments
            // send an empty map.
            body = new HashMap<>(1);
        } else {
            body = (Map<String, Object>) args[0];
        }

        // 支持 body/headers/params
        if (args.length == 3) {
            Map<String, Object> head = (Map<String, Object>) args[1];
            Map<String, Object> queryParam = (Map<String, Object>) args[2];
            return WebApiDispatcher.executeWithConnection(function, body, head, queryParam, cn);
        } else {
            return WebApiDispatcher.executeWithConnection(function, body, new HashMap<>(), new HashMap<>(), cn);
        }
    }


    /**
     * 以别名作为字符串表示
     */
    @Override
    public String toString() {
        return alias;
    }
}
