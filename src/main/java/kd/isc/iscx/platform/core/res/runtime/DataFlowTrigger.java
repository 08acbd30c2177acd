/*
 * Holds a data flow trigger's settings read from an iscx_data_flow_trigger record. Instances are
 * created and cached through CacheableObjectManager by the factory registered in the static block,
 * and get(id) reads from that cache. The id of the newest data flow definition is looked up in the
 * database on demand.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Connection;
import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public final class DataFlowTrigger implements ObjectSizeIgnored {
	private long id;
	private String number;
	private String name;
	private String event_type;
	private boolean enabled;
	private long dataFlowId = 0;
	private long jobMutex;
	private long event_model;
	private int priority;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataFlowTrigger>() {
			@Override
			public String entityType() {
				return "iscx_data_flow_trigger";
			}

			@Override
			public DataFlowTrigger create(DynamicObject cfg) {
				return new DataFlowTrigger(cfg);
			}

			@Override
			public Class<DataFlowTrigger> target() {
				return DataFlowTrigger.class;
			}
		});
	}

	//构造函数
	public DataFlowTrigger(DynamicObject cfg) {
		id = D.l(cfg.get("id"));
		number = D.s(cfg.get("number"));
		name = D.s(cfg.get("name"));
		event_type = D.s(cfg.get("event_type"));
		enabled = D.x(cfg.get("enable"));
		// Read through the dotted path of the referenced job mutex record's id.
		jobMutex = cfg.getLong("job_mutex.id");
		event_model = D.l(cfg.get("event_model_id"));
		priority = D.i(cfg.get("priority"));
	}

	public int getPriority() {
		return priority;
	}

	public long getJobMutex() {
		return jobMutex;
	}

	public long getEventModel() {
		return event_model;
	}

	/**
	 * When the field holds 0, the id is queried from the database, and the result is returned
	 * without being stored in the field.
	 */
	public long getDataFlowId() {
		long dataFlowId = this.dataFlowId;
		if (dataFlowId == 0) {
			dataFlowId = queryMaxDataFlowId(this.id);
		}
		return dataFlowId;
	}

	public String getEventType() {
		return event_type;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public static DataFlowTrigger get(long id) {
		return CacheableObjectManager.get(DataFlowTrigger.class, id);
	}

	/**
	 * Orders the trigger's definitions by version descending, so the first row is the newest
	 * version. The connection is closed in finally even when the query throws.
	 */
	public static long queryMaxDataFlowId(long dataFlowTriggerId) {
		String sql = "SELECT fid FROM t_iscx_data_flow_define WHERE fdata_flow_trigger = ? ORDER BY fversion DESC";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Object value = DbUtil.executeScalar(cn, sql, D.asList(dataFlowTriggerId), D.asList(Types.BIGINT));
			return D.l(value);
		} finally {
			DbUtil.close(cn);
		}
	}
}
