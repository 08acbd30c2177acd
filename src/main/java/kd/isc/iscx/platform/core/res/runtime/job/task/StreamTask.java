/*
 * Reads rows from a data query over a connector's connection and turns each row into a fiber task
 * queued on the data stream, one batch per doJob call, with the batch size derived from the data
 * flow's work area. Progress is kept as a row index plus a running CRC32 over the query's CRC
 * fields. innerToJson saves the last queued position, and the JSON constructor restores it. On the
 * first doJob after a restore, prepareReader reopens the query, re-reads rows up to the saved
 * index and refuses to go on if the total count or checksum has changed. The reader and connection
 * persist across doJob calls until close releases them.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;
import java.util.zip.CRC32;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.meta.map.GroupingAggrApplication;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class StreamTask extends DataTask {

	private Flow fiberFlow;
	private AbstractDataQuery query;
	private String startNodeId;
	private Map<String, Object> params;
	private Connector connector;
	private String[] crcFields;
	/**
	 * Counts rows read from the current reader; reset to 0 on restore so prepareReader can replay
	 * rows up to targetIndex and rebuild crc.
	 */
	private int index;
	/**
	 * Integer.MIN_VALUE means no total is known yet; any reported total of 0 or more replaces it
	 * on the first prepareReader.
	 */
	private int total;
	private CRC32 crc;

	/**
	 * Transient, yet written and read explicitly by innerToJson and the JSON constructor as the
	 * resume position.
	 */
	private transient long targetCRC;
	private transient int targetIndex;
	private transient ObjectReader<? extends Map<String, Object>> reader;
	private transient ConnectionWrapper cn;
	private transient int bufferSize;
	private String readerSummery;

	public StreamTask(DataStream stream, String startNodeId, AbstractDataQuery query, Connector connector,
			Map<String, Object> params, FiberTask prior) {
		super(stream, prior);
		init(stream, startNodeId, query, connector, params);
	}

	public StreamTask(DataStream stream, String startNodeId, AbstractDataQuery query, Connector connector,
			Map<String, Object> params) {
		super(stream);
		init(stream, startNodeId, query, connector, params);
	}

	private void init(DataStream stream, String startNodeId, AbstractDataQuery query, Connector connector,
			Map<String, Object> params) {
		this.initBufferSize();
		this.fiberFlow = stream.getFiberFlow();
		this.startNodeId = startNodeId;
		this.query = query;
		this.params = params;
		this.connector = connector;
		this.crcFields = query.getCrcFields();
		this.index = 0;
		this.targetIndex = 0;
		this.crc = new CRC32();
		// A fresh task starts with the empty checksum as its target, so prepareReader replays no
		// rows and the checksum check passes.
		this.targetCRC = crc.getValue();
		this.total = Integer.MIN_VALUE;
	}

	private void initBufferSize() {
		DataFlowDefine dataFlow = getStream().getDataFlow();
		int workAreaSize = dataFlow.getWorkAreaSize();
		int terminalCount = dataFlow.getTerminalNodeCount();
		if (terminalCount == 0) {
			this.bufferSize = workAreaSize;
		} else {
			// Splits the work area between the terminal nodes plus one share for this reader,
			// never below 1: work area 100 with 3 terminals gives 100/4 = 25; work area 2 with 4
			// terminals gives 0, raised to 1.
			this.bufferSize = Math.max(workAreaSize / (terminalCount + 1), 1);
		}
	}

	/**
	 * Restores a task from its saved JSON; the reader is not reopened here but lazily in
	 * prepareReader, using targetIndex and targetCRC.
	 */
	StreamTask(DataStream stream, Map<String, Object> json) {
		super(stream, json);

		initBufferSize(); // 准备好缓冲区大小
		this.fiberFlow = stream.getFiberFlow();
		this.startNodeId = D.s(json.get("startNodeId"));
		this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class, D.l(json.get("query")));
		this.params = (Map<String, Object>) json.get("params");
		this.connector = Connector.get(D.l(json.get("connector")));
		this.crcFields = query.getCrcFields();
		this.index = 0;
		this.targetIndex = D.i(json.get("index"));
		this.crc = new CRC32();
		this.targetCRC = D.l(json.get("crc"));
		this.total = D.i(json.get("total"));
		this.readerSummery = (String) json.get("reader");
	}

	@Override
	protected void innerToJson(Map<String, Object> json) {
		json.put("startNodeId", startNodeId);
		json.put("query", query.getId());
		json.put("params", params);
		json.put("connector", connector.getId());
		json.put("index", targetIndex);
		json.put("total", total);
		json.put("crc", targetCRC);
		json.put("reader", readerSummery);
	}

	/**
	 * The task reports itself not resumable while its fiber-task buffer or the stream's work area
	 * is full.
	 */
	@Override
	public boolean isResumeable() {
		return !isBufferFull();
	}

	private boolean isBufferFull() {
		if (getStream().isWorkAreaFull()) {
			return true;
		}
		// Full once the fiber tasks pending for this start node reach bufferSize.
		return getStream().fiberTaskCount(startNodeId) >= bufferSize;
	}

	@Override
	protected void doJob() {
		long start = System.currentTimeMillis();
		try {
			prepareReader();
			doRead();
		} catch (Throwable err) {
			// Cancellations propagate unchanged; any other error is wrapped with the node id,
			// title, query input and params. The finally block records elapsed time on the node
			// counter even on failure.
			if (err instanceof TaskCancelException) {
				throw err;
			} else {
				String nodeTitle = fiberFlow.getNode(startNodeId).getTitle();
				throw new DataFlowException(startNodeId, nodeTitle, query.getInput(), params, err);
			}
		} finally {
			getStream().getNodeCounter(startNodeId).add(System.currentTimeMillis() - start);
		}
	}

	private void doRead() {
		GroupingAggrApplication.begin(this); // 开始分组聚合运算
		int count = 0;
		while (!isBufferFull()) {
			// Caps one call at bufferSize rows: with bufferSize 25 the 26th iteration returns,
			// leaving the rest for a later doJob.
			if (++count > bufferSize) { // 最多一次读取此任务缓冲区大小的数据
				return;
			}

			SignalManager.checkCancelSignal();
			Map<String, Object> row = readRow();
			// End of data marks the task successful and closes its local grouping-aggregation
			// step.
			if (row == null) {
				setState(State.Success);
				GroupingAggrApplication.finishLocal(this); // 完成分组聚合运算
				return;
			}
			GroupingAggrApplication.registerLocal(this, row); // 登记分组聚合运算
			super.enqueue(createFiberTask(row));
			// Runs after the enqueue, so the saved position never includes a row that was not
			// handed to a fiber task.
			refreshCounter();
		}
	}

	private void refreshCounter() {
		targetIndex = index;
		targetCRC = crc.getValue();
		// When no total is known, each new row raises the stream's total count by one. When the
		// reader reported 10, nothing is added until index reaches 11.
		if (index > total) {
			total = index;
			getStream().getCounter().incTotalCount();
		}
	}

	private FiberTask createFiberTask(Map<String, Object> row) {
		FiberTask task;
		if (query.isInputPassThrough()) {
			task = new FiberTask(getStream(), query.getOutput(), row, query.getInput(), params, this);
		} else {
			task = new FiberTask(getStream(), query.getOutput(), row, this);
		}
		return task;
	}

	private Map<String, Object> readRow() {
		Map<String, Object> row = reader.read();
		if (row == null) {
			return null;
		}

		this.index++;

		// The checksum depends on field order and row order; a null value contributes the text
		// "null" as UTF-8 bytes.
		for (String field : crcFields) {
			Object value = row.get(field);
			String s = (value == null ? "null" : value.toString());
			crc.update(s.getBytes(D.UTF_8));
		}
		return row;
	}

	/**
	 * Runs its body only while reader is null, so it opens once per task. Params are narrowed to
	 * the query input's type before the query is invoked.
	 */
	private void prepareReader() {
		if (reader == null) {
			cn = connector.getConnection();
			Map<String, Object> params = query.getInput().getDataType().narrow(this.params);
			reader = query.invoke(getStream(), cn, params, bufferSize);
			readerSummery = reader.toString();

			int total = reader.getTotalCount();
			if (total >= 0) {
				// The first run adds the reported total to the stream counter. A restored task
				// instead requires the same total, since replay by index would otherwise misalign.
				if (this.total < 0) {
					this.total = total;
					getStream().getCounter().incTotalCount(total);
				} else {
					if (this.total != total) {
						throw new IscBizException(ResManager.loadKDString("由于源系统端的数据总行数在上次执行后发生了变化，当前数据流任务无法恢复，不能重试。",
								"StreamTask_0", "isc-iscx-platform-core", new Object[] {}));
					}
				}
			}
			// Replays and discards rows until the saved index is reached, for example rows 1 to 50
			// for a saved index of 50. It stops early if data runs out, after which the checksum
			// comparison still applies.
			while (index < targetIndex) {
				if (readRow() == null) {
					break;
				}
			}
			if (crc.getValue() != targetCRC) {
				throw new IscBizException(ResManager.loadKDString("由于源系统端的数据内容在上次执行后发生了变化，当前数据流任务无法恢复，不能重试。",
						"StreamTask_1", "isc-iscx-platform-core", new Object[] {}));
			}
		}
	}

	/**
	 * Both fields are nulled before closing, so a second close does nothing. The connection is
	 * closed in finally even if closing the reader throws.
	 */
	@Override
	public void close() {
		try {
			ObjectReader<?> reader = this.reader;
			this.reader = null;
			if (reader != null) {
				reader.close();
			}
		} finally {
			ConnectionWrapper cn = this.cn;
			this.cn = null;
			if (cn != null) {
				cn.close();
			}
		}
	}

	@Override
	public String innerGetContextDigest() {
		return query.getName() + " : " + query.getInput().digest(params);
	}

	public String getStartNodeId() {
		return startNodeId;
	}

	public Flow getFiberFlow() {
		return fiberFlow;
	}

	public AbstractDataQuery getQuery() {
		return query;
	}

	public int getIndex() {
		return index;
	}
}
