// Stand-in for the platform: the script value "$service", running SQL on the script's source connection.
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceInvoker {

	private final ConnectionWrapper cn;

	public ServiceInvoker(ConnectionWrapper cn, Object options) {
		this.cn = cn;
	}

	public List<DataRow> query(String sql, List<Object> params) {
		if (!(cn instanceof JdbcConnectionWrapper)) {
			throw new IscBizException("$service needs a database connection.");
		}
		return DbUtil.executeList(cn, sql, params, null);
	}
}
