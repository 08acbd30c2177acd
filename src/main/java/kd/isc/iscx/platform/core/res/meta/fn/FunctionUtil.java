/*
 * Binds each web-API function that a script declares under details "depends" into the script
 * context, as an XWebApiWrapper keyed by its alias.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Puts the functions a script declares under "depends" into its context, each under its alias.
 */
public class FunctionUtil {

	/**
	 * Each item of details.depends is {id: web-API id, alias: name in the script, connector: context variable holding the
	 * connection, "$src" when absent}.
	 */
	@SuppressWarnings("unchecked")
	public static void appendDepends(Map<String, Object> ctx, Map<String, Object> details) {
		Object depends = details.get("depends");
		// A missing or non-list "depends" adds nothing.
		if (!(depends instanceof List)) {
			return;
		}
		for (Map<String, Object> item : (List<Map<String, Object>>) depends) {
			String alias = D.s(item.get("alias"));
			long id = D.l(item.get("id"));
			// The first item without an alias or with id 0 throws, and items before it are already
			// in ctx.
			if (alias == null || id == 0) {
				throw new IscBizException(String.format(ResManager.loadKDString("函数依赖缺少别名或函数ID：%s", "FunctionUtil_0", "isc-iscx-platform-core"), item));
			}
			String connector = D.s(item.get("connector"));
			// A later item with the same alias replaces the earlier one; with no connector the
			// wrapper uses "$src".
			ctx.put(alias, new XWebApiWrapper(id, alias, connector == null ? "$src" : connector));
		}
	}
}
