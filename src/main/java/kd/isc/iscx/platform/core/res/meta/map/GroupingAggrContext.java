/*
 * Tracks grouping-aggregation state for one data stream and turns finished groups into fiber tasks
 * queued on the stream's work area. Local grouping runs in two phases. Rows are first registered
 * in group-key order, which stamps stream id, row index, group id and batch id into each row's
 * "#group" map; later the rows are aggregated, and rows that were filtered out are reported
 * through finish. A local group is emitted once a new key or finishLocal closes it and no
 * registered row is still pending. Global grouping keys containers by node id, aggregates rows in
 * any order, and emits its groups when releaseGlobal is called; toJson and restore save and
 * rebuild all of this state.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

/**
 * The context's state-changing entry points are synchronized, while the nested containers and
 * groups keep plain HashMaps and are changed through those methods.
 */
public final class GroupingAggrContext {

	/**
	 * Local containers are keyed "streamId#groupByCount"; for example, stream 42 grouping on 2
	 * fields uses "42#2". release removes a container after its stream task has ended and its last
	 * group is gone.
	 */
	private final Map<String, GroupContainer> streamGroups = new ConcurrentHashMap<String, GroupContainer>();
	/**
	 * Global containers are keyed by aggregation node id and are kept until releaseGlobal emits
	 * and clears them.
	 */
	private final Map<String, GroupContainer> globalGroups = new ConcurrentHashMap<String, GroupContainer>();
	/**
	 * Holds node ids from the fiber flow's GLOBAL_EMPTY_AGGR attribute. releaseGlobal strikes the
	 * ids that received data and, once no global containers remain, emits an empty aggregation for
	 * the first remaining id on each call.
	 */
	private final LinkedList<String> globalEmtpyAggr = new LinkedList<String>();
	private final DataStream stream;

	public GroupingAggrContext(DataStream stream) {
		this.stream = stream;
		List<Node> list = (List<Node>) stream.getFiberFlow().getAttribute("GLOBAL_EMPTY_AGGR");
		for (Node node : list) {
			globalEmtpyAggr.add(node.getId());
		}
	}

	/**
	 * Holds the groups of one grouping under one container key. groupMap maps group key to id,
	 * groups holds the groups not yet released, and lastGroupKey/lastGroupId mark the group
	 * currently taking registrations.
	 */
	public static class GroupContainer {
		private final String containerKey;
		private final GroupingAggrContext ctx;
		private final GroupingAggregation ga;
		private final String nodeId;
		/**
		 * These are the keys under which a row's "#group" map carries this container's group id
		 * and batch id. Suffixing the group-by count, as in "#2" and "#batch2", lets groupings
		 * with different counts stamp the same row side by side.
		 */
		private final String groupIdKey;
		private final String batchIdKey;

		private final Map<String, Integer> groupMap = new HashMap<String, Integer>();// k:groupKey/v:groupId
		private final Map<Integer, Group> groups = new HashMap<Integer, Group>();
		private int lastGroupId = 0;
		private String lastGroupKey = null;
		/**
		 * finishLocal sets this; once it is true, release drops the container when its last group
		 * leaves.
		 */
		private boolean streamTaskIsEnd = false;

		/**
		 * groupMap is not written because fromJson rebuilds it from the saved groups' keys. The
		 * CRC lets a restore detect that the grouping's configuration has changed.
		 */
		public Map<String, Object> toJson() {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("ga", ga.getId());
			data.put("ga_number", ga.getNumber());
			data.put("lastGroupId", lastGroupId);
			data.put("lastGroupKey", lastGroupKey);
			data.put("nodeId", nodeId);
			data.put("streamTaskIsEnd", streamTaskIsEnd);
			data.put("crc", ga.getCRC());

			List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>(this.groups.size());
			for (Group g : this.groups.values()) {
				groups.add(g.toJson());
			}
			data.put("groups", groups);
			return data;
		}

		private static GroupContainer fromJson(GroupingAggrContext ctx, String containerKey, Map<Long, GroupingAggregation> gaMap, Map<String, Object> data) {
			GroupingAggregation ga = gaMap.get(D.l(data.get("ga")));
			// A CRC differing from the saved one means the grouping's configuration changed after
			// the state was saved, so the state is rejected rather than restored.
			if (ga.getCRC() != D.l(data.get("crc"))) {
				throw new IscBizException(String.format(ResManager.loadKDString("分组聚合“%s”的配置在上次执行之后发生了修改，当前实例无法恢复，不能重试。",
						"GroupingAggrContext_0", "isc-iscx-platform-core",
						new Object[0]), ga));
			}
			GroupContainer c = new GroupContainer(containerKey, ga, ctx, (String) data.get("nodeId"));
			c.lastGroupId = D.i(data.get("lastGroupId"));
			c.lastGroupKey = (String) data.get("lastGroupKey");
			c.streamTaskIsEnd = D.x(data.get("streamTaskIsEnd"));

			for (Map<String, Object> item : (List<Map<String, Object>>) data.get("groups")) {
				Group g = Group.fromJson(c, ga, item);
				Integer groupId = g.groupId;
				c.groupMap.put(g.groupKey, groupId);
				c.groups.put(groupId, g);
			}

			return c;
		}

		private GroupContainer(String containerKey, GroupingAggregation ga, GroupingAggrContext ctx, String nodeId) {
			this.ga = ga;
			this.containerKey = containerKey;
			this.ctx = ctx;
			this.groupIdKey = "#" + ga.getGroupByCount();
			this.batchIdKey = "#batch" + ga.getGroupByCount();
			this.nodeId = nodeId;
		}

		/**
		 * Rows must arrive sorted by group key. A key equal to the previous one joins the current
		 * group. A new key closes the previous group, which is emitted at once if all its rows
		 * were already aggregated, and opens the next. Keys A,A,B pass; A,B,A fails at the second
		 * A while group A has not been released.
		 */
		private Group register(Map<String, Object> row, int rowIndex, StreamTask streamTask) {
			String groupKey = ga.calcGroupKey(row);
			Group group;
			if (groupKey.equals(lastGroupKey)) { // 前次分录与本次分录同属一个分组，
				group = groups.get(lastGroupId);
				// A ready group has already been closed, so it cannot take another row.
				if (group.ready) {
					throw new IscBizException(String.format(ResManager.loadKDString("分组聚合“%s”的数据没有按分组字段顺序排序。",
							"GroupingAggrContext_1", "isc-iscx-platform-core",
							new Object[0]),
							ga));
				}
			} else {
				// A key that still has a group, other than the current one, shows the input is not
				// ordered by the grouping fields.
				if (groupMap.containsKey(groupKey)) {
					throw new IscBizException(String.format(ResManager.loadKDString("分组聚合“%s”的数据没有按分组字段顺序排序。",
							"GroupingAggrContext_2", "isc-iscx-platform-core",
							new Object[0]),
							ga));
				}
				Group last = finishLastGroup();
				if (last != null)
					ctx.tryCreateFiberTask(last);

				group = newGroup(groupKey, row, getFiberStage(streamTask));
			}
			// The index stays in rows until that row is aggregated or filtered out, which stops
			// the group from completing early.
			group.rows.add(rowIndex);
			return group;
		}

		/**
		 * Global rows may come in any order, so the lookup is by key alone. New groups are
		 * numbered from 1, use stage 0 and register no row indices; a container allows 1000
		 * groups, and the 1001st distinct key throws.
		 */
		private Group registerGlobal(Map<String, Object> row) {
			String groupKey = ga.calcGroupKey(row);
			Group group;
			Integer index = groupMap.get(groupKey);
			if (index != null) {
				group = groups.get(index);
			} else {
				if (lastGroupId >= 1000) {
					throw new UnsupportedOperationException("too many groups, exceeding 1000.");
				}
				index = ++lastGroupId;
				group = new Group(this, index, groupKey, row, 0);
				groups.put(index, group);
				groupMap.put(groupKey, index);
			}
			return group;
		}

		/**
		 * Ids grow from 1 within a container and are not reused, so lastGroupId names the newest
		 * group and 0 means none has been opened.
		 */
		private Group newGroup(String groupKey, Map<String, Object> row, int stage) {
			Group group = new Group(this, ++lastGroupId, groupKey, row, stage);
			groups.put(this.lastGroupId, group);
			groupMap.put(groupKey, this.lastGroupId);
			this.lastGroupKey = groupKey;
			return group;
		}

		/**
		 * Marks the newest group as closed and returns it, or returns null when nothing was
		 * registered.
		 */
		private Group finishLastGroup() {
			if (this.lastGroupId == 0)
				return null;

			Group group = groups.get(lastGroupId);
			group.ready = true;
			return group;
		}
	}

	/**
	 * Holds the aggregation of one group. values has one slot per mapping, rows holds the
	 * registered indices still awaiting aggregation, row_count counts rows aggregated so far, and
	 * ready means no further row may join.
	 */
	public static class Group {
		private final GroupContainer c;
		private final int groupId;
		private final String groupKey;
		private final Set<Integer> rows;// row index
		private final Object[] values;
		private boolean ready;
		private final String batchId;
		private int row_count = 0;
		private final int stage;

		/**
		 * Seeds each slot from the first row. Group-by mappings keep the evaluated value as text,
		 * mappings without an algorithm start a list that collects values, and the rest start at
		 * the algorithm's initial value. With a null row, as for empty groups, every slot stays
		 * null.
		 */
		private Group(GroupContainer c, int groupId, String groupKey, Map<String, Object> row, int stage) {
			this.groupId = groupId;
			this.groupKey = groupKey;
			this.c = c;
			this.rows = new HashSet<Integer>();
			this.ready = false;
			this.batchId = generateBatchId();
			this.values = new Object[c.ga.getMappingCount()];
			this.stage = stage;

			if (row == null)
				return;

			for (int i = 0; i < values.length; i++) {
				Quad<PropertyAssemblerX, EvaluatorX, Boolean, String> m = c.ga.getMapping(i);
				if (m.getC()) {
					values[i] = String.valueOf(m.getB().eval(row));
				} else {
					if (m.getD() == null) {
						values[i] = new ArrayList<Object>();
					} else {
						values[i] = GroupingAggrAlgo.getInitValue(m.getD());
					}
				}
			}
		}

		/**
		 * The batch id follows the configured algorithm; any other setting gives null, and
		 * registerLocal then writes no batch key into rows.
		 */
		private String generateBatchId() {
			String algo = c.ga.getBatchIdAlgo();
			if ("NEW_INT_ID".equals(algo))
				return String.valueOf(IDService.get().genLongId());
			if ("NEW_UUID".equals(algo))
				return UUID.randomUUID().toString();
			return null;
		}

		/**
		 * Used by fromJson to rebuild a group exactly as it was saved, including its pending rows
		 * and counters.
		 */
		private Group(GroupContainer c, int groupId, String groupKey, boolean ready, Set<Integer> rows, Object[] values, String batchId, int row_count, int stage) {
			this.rows = rows;
			this.values = values;
			this.groupId = groupId;
			this.groupKey = groupKey;
			this.c = c;
			this.ready = ready;
			this.batchId = batchId;
			this.row_count = row_count;
			this.stage = stage;
		}

		private Map<String, Object> toJson() {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("groupId", groupId);
			data.put("groupKey", groupKey);
			data.put("batchId", batchId);
			data.put("rows", new ArrayList<Integer>(rows));
			data.put("ready", ready);
			data.put("values", GroupingAggrAlgo.toJson(values));
			data.put("row_count", row_count);
			data.put("stage", stage);
			return data;
		}

		private static Group fromJson(GroupContainer c, GroupingAggregation ga, Map<String, Object> item) {
			int groupId = D.i(item.get("groupId"));
			String groupKey = (String) item.get("groupKey");
			boolean ready = D.x(item.get("ready"));
			Set<Integer> rows = new HashSet<Integer>((List<Integer>) item.get("rows"));
			Object[] values = GroupingAggrAlgo.fromJson((List<Object>) item.get("values"));
			String batchId = D.s(item.get("batchId"));
			int row_count = D.i(item.get("row_count"));
			int stage = D.i(item.get("stage"));
			return new Group(c, groupId, groupKey, ready, rows, values, batchId, row_count, stage);
		}

		// 聚合
		private void handle(Map<String, Object> row) {
			// The limit is checked before row_count grows, so it is compared with the rows already
			// aggregated.
			checkEntriesSize();
			aggregate(row);
			finish(row);
			this.row_count++;
		}

		private void checkEntriesSize() {
			// The check applies only when the grouping has entries and a non-negative maximum.
			// With a maximum of 2, calls at row_count 0, 1 and 2 pass and the call at row_count 3
			// throws.
			if (c.ga.hasEntries() && c.ga.getMaxEntriesSize() >= 0 && c.ga.getMaxEntriesSize() < this.row_count) {
				throw new IscBizException(String.format(ResManager.loadKDString("分组聚合“%1$s”的分组“%2$s”聚合的分录行数达到了允许的最大上限值“%3$s”。",
						"GroupingAggrContext_3", "isc-iscx-platform-core",
						new Object[0]), c.ga,
						groupKey, c.ga.getMaxEntriesSize()));
			}
		}

		/**
		 * Group-by slots are verified, not updated: the value evaluated now must match, as text,
		 * the value captured when the group was created. A mismatch means the grouping field
		 * changed between the query and the aggregation node.
		 */
		private void aggregate(Map<String, Object> row) {
			for (int i = 0; i < this.values.length; i++) {
				Quad<PropertyAssemblerX, EvaluatorX, Boolean, String> m = c.ga.getMapping(i);
				Object value = m.getB().eval(row);
				if (m.getC()) {
					if (!Objects.equals(this.values[i], String.valueOf(value))) {
						throw new IscBizException(String.format(ResManager.loadKDString("分组聚合（%1$s）的源数据的分组字段值从数据查询节点到聚合节点之间被修改过，原值是“%2$s”，当前是“%3$s”。",
								"GroupingAggrContext_4", "isc-iscx-platform-core", new Object[0]), c.ga, this.values[i], value));
					}
					continue;
				}

				// A mapping without an algorithm collects every row's value into its list; the
				// others fold the value into the running result.
				if (m.getD() == null) {
					((List<Object>) (this.values[i])).add(value);
				} else {
					this.values[i] = GroupingAggrAlgo.handle(m.getD(), this.values[i], value);
				}
			}
		}

		// 结束
		private void finish(Map<String, Object> row) {
			// Global groups register no row indices, so their set is empty and the row's "#row"
			// entry is never read.
			if (!this.rows.isEmpty()) {
				this.rows.remove(getRowId(row));
			}
		}

		/**
		 * A group is complete once it is closed and every registered row has been aggregated or
		 * filtered out.
		 */
		public boolean isComplete() {
			return ready && rows.isEmpty();
		}

		public String getNodeId() {
			return c.nodeId;
		}

		/**
		 * Each slot is cast and written through its mapping's assembler. A "#group" entry then
		 * adds id, batch id, aggregated row count and key, and isEmptyAggr later reads that row
		 * count.
		 */
		public Map<String, Object> generateOutput() {
			Map<String, Object> output = new LinkedHashMap<String, Object>(this.values.length);
			for (int i = 0; i < this.values.length; i++) {
				PropertyAssemblerX pa = c.ga.getMapping(i).getA();
				Object value = GroupingAggrAlgo.cast(this.values[i]);
				pa.set(output, value);
			}

			Map<String, Object> group = new LinkedHashMap<String, Object>(4);
			group.put("id", this.groupId);
			group.put("batch", this.batchId);
			group.put("rows", this.row_count);
			group.put("key", this.groupKey);
			output.put("#group", group);
			return output;
		}

		public AbstractDataModel getOutputModel() {
			return c.ga.getOutput();
		}

		/**
		 * An empty group from finishLocal or releaseGlobal has a row_count of 0 and is therefore
		 * invalid.
		 */
		public boolean isValid() {
			return row_count > 0;
		}
	}

	/**
	 * 为分录登记分组，并在分录中写入分组、批次信息。
	 * @param ga
	 * @param streamTask
	 * @param row
	 */
	/* package */synchronized void registerLocal(GroupingAggregation ga, StreamTask streamTask, Map<String, Object> row) {
		// Global rows are grouped directly in handle, so nothing is stamped on them here.
		if (ga.isGlobal()) {// 全局分组不需要先注册
			return;
		}
		// registerLocalGroupContainer must already have created this container for the same stream
		// task and grouping.
		GroupContainer c = getLocalGroupContainer(ga, streamTask);
		int rowIndex = streamTask.getIndex();
		Group group = c.register(row, rowIndex, streamTask);// 注册后、确定了分组

		// 给分录添加分组、批次信息
		Map<String, Object> map = getOrNewGroupAggrInfo(row);
		map.put("#stream", streamTask.getId());
		map.put("#row", rowIndex);
		map.put(c.groupIdKey, group.groupId);
		if (group.batchId != null)
			map.put(c.batchIdKey, group.batchId);
	}

	/**
	 * Every grouping on the same row shares this one map, created on first use.
	 */
	private Map<String, Object> getOrNewGroupAggrInfo(Map<String, Object> row) {
		Map<String, Object> map = (Map<String, Object>) row.get("#group");
		if (map == null) {
			map = new LinkedHashMap<String, Object>();
			row.put("#group", map);
		}
		return map;
	}

	private int getGroupId(GroupContainer c, Map<String, Object> row) {
		Map<String, Object> map = (Map<String, Object>) row.get("#group");
		return D.i(map.get(c.groupIdKey));
	}

	private long getStreamId(Map<String, Object> row) {
		Map<String, Object> map = (Map<String, Object>) row.get("#group");
		// An unstamped row yields stream id 0, so findLocalContainer looks under "0#n" and
		// normally reports that the data did not come from a query.
		if (map == null)
			return 0L;
		return D.l(map.get("#stream"));
	}

	private static int getRowId(Map<String, Object> row) {
		Map<String, Object> map = (Map<String, Object>) row.get("#group");
		return D.i(map.get("#row"));
	}

	/* package */synchronized void registerLocalGroupContainer(StreamTask streamTask, GroupingAggregation ga, String nodeId) {
		if (ga.isGlobal())
			return;

		// The first call creates the container and later calls only verify it. A different
		// grouping with the same group-by count on this stream is rejected.
		String key = generateLocalContainerKey(ga, streamTask.getId());
		GroupContainer c = streamGroups.get(key);
		if (c == null) {
			streamGroups.put(key, new GroupContainer(key, ga, this, nodeId));
		} else
			verifyLocalGroupContainer(streamTask, ga, c);
	}

	private GroupContainer getLocalGroupContainer(GroupingAggregation ga, StreamTask streamTask) {
		String key = this.generateLocalContainerKey(ga, streamTask.getId());
		GroupContainer c = streamGroups.get(key);
		return verifyLocalGroupContainer(streamTask, ga, c);
	}

	/**
	 * Two groupings with equal group-by counts on one stream map to the same key; the container
	 * belongs to whichever registered first.
	 */
	private GroupContainer verifyLocalGroupContainer(StreamTask streamTask, GroupingAggregation ga, GroupContainer c) {
		if (c.ga.equals(ga)) {
			return c;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("数据查询“%s”被多个分组聚合节点使用。",
				"GroupingAggrContext_5", "isc-iscx-platform-core",
				new Object[0]),
				streamTask.getQuery()));
	}

	private String generateLocalContainerKey(GroupingAggregation ga, long streamId) {
		return streamId + "#" + ga.getGroupByCount();
	}

	/**
	 * 数据查询任务结束时，结束该任务各分组容器的最后一个分组。
	 */
	/* package */synchronized void finishLocal(StreamTask streamTask) {
		// The trailing '#' keeps stream 4's prefix "4#" from matching stream 42's key "42#2".
		String prefix = streamTask.getId() + "#";
		for (Map.Entry<String, GroupContainer> e : streamGroups.entrySet()) {
			GroupContainer c = e.getValue();
			if (!c.ga.isGlobal() && e.getKey().startsWith(prefix)) {
				finishLastGroup(c, getFiberStage(streamTask));
			}
		}
	}

	private static int getFiberStage(StreamTask streamTask) {
		// For example, a stream task at stage 1 yields fiber tasks at stage 3.
		return streamTask.getStage() + 2;
	}

	/**
	 * The container is marked as ended first so that release can drop it. If no row was ever
	 * registered, an empty group with id 0 is offered instead, and it is emitted only if the
	 * grouping supports empty aggregation.
	 */
	private void finishLastGroup(GroupContainer c, int stage) {
		c.streamTaskIsEnd = true;
		Group group = c.finishLastGroup();
		if (group != null) {
			tryCreateFiberTask(group);
		} else {// 没有数据行
			tryCreateFiberTask(createEmptyGroup(c, stage));
		}
	}

	/**
	 * The empty group has id 0, a null key, null values and no rows. Being ready, it is complete
	 * at once, but it is not valid.
	 */
	private Group createEmptyGroup(GroupContainer c, int stage) {
		Group empty = new Group(c, 0, null, null, stage);
		empty.ready = true;
		return empty;
	}

	/*
	 * 聚合
	 */
	/* package */synchronized void handle(GroupingAggregation ga, String nodeId, Map<String, Object> row) {
		if (ga.isGlobal()) {
			handleGlobal(ga, nodeId, row);
		} else {
			handleLocal(ga, nodeId, row);
		}
	}

	/**
	 * The container is found from the row's stamped stream id and the group from its stamped group
	 * id. After aggregation the group may complete, be emitted and be released.
	 */
	private void handleLocal(GroupingAggregation ga, String nodeId, Map<String, Object> row) {
		GroupContainer c = findLocalContainer(ga, row, nodeId);
		Group group = findLocalGroup(c, row);
		group.handle(row);
		tryCreateFiberTask(group);
	}

	/**
	 * A node's container is created on the first row it receives; global groups are not emitted
	 * here.
	 */
	private void handleGlobal(GroupingAggregation ga, String nodeId, Map<String, Object> row) {
		GroupContainer c = globalGroups.get(nodeId);
		if (c == null) {
			c = new GroupContainer(nodeId, ga, this, nodeId);
			globalGroups.put(nodeId, c);
		}
		Group group = c.registerGlobal(row);
		group.handle(row);
	}

	/**
	 * Returns false when there is nothing to emit. With no global containers, each call emits at
	 * most one empty aggregation, taken from the front of globalEmtpyAggr.
	 */
	public synchronized boolean releaseGlobal() {
		if (globalGroups.isEmpty()) {// 可能没有初始化全局分组聚合（都没出数据）
			if (globalEmtpyAggr.isEmpty()) {
				return false;
			} else {
				createEmptyGlobalAggrFiber();
				return true;
			}
		}
		// Every global group was created by an aggregated row, so each is emitted, and the node id
		// is removed from globalEmtpyAggr because that node produced data.
		for (Map.Entry<String, GroupContainer> e : globalGroups.entrySet()) {
			globalEmtpyAggr.remove(e.getKey());
			GroupContainer c = e.getValue();
			for (Group g : c.groups.values()) {
				createFiberTask(g);
			}
			c.groups.clear();
		}
		globalGroups.clear();
		return true;
	}

	/**
	 * Checks that the execution's fiber task started at this node and that the node runs the given
	 * grouping. It then reports whether the output's "#group" row count is 0, and returns false if
	 * the output, "#group" or the count is absent.
	 */
	public static boolean isEmptyAggr(Execution e, GroupingAggregation ga) {
		FiberTask task = FiberTask.getCurrentTask(e);
		if (!task.getStartNodeId().equals(e.getDefine().getId())) {
			throw new IllegalArgumentException("Start node is " + task.getStartNodeId());
		}
		GroupingAggrApplication app = (GroupingAggrApplication) ((Node) e.getDefine()).getApplication();
		if (!app.getGroupingAggregation().equals(ga)) {
			throw new IllegalArgumentException("Expected GA is " + ga);
		}

		Map<?, ?> params = (Map<?, ?>) e.get(ga.getOutput().getVariableName());
		if (params == null) {
			return false;
		}
		Map<?, ?> group = (Map<?, ?>) params.get("#group");
		if (group == null) {
			return false;
		}
		Object rows = group.get("rows");
		if (rows == null) {
			return false;
		}
		return D.i(rows) == 0;
	}

	/**
	 * Builds a container that is never stored, for the first pending node's grouping, and emits an
	 * empty group at stage 0.
	 */
	private void createEmptyGlobalAggrFiber() {
		String nodeId = globalEmtpyAggr.removeFirst();
		Application app = stream.getDataFlow().getFiberFlow().getNode(nodeId).getApplication();
		GroupingAggregation ga = ((GroupingAggrApplication) app).getGroupingAggregation();
		GroupContainer c = new GroupContainer(nodeId, ga, this, nodeId);
		Group g = createEmptyGroup(c, 0);
		createFiberTask(g);
	}

	/**
	 * The container must exist for the row's stream, belong to the same grouping and be bound to
	 * the calling node; each mismatch raises its own error.
	 */
	private GroupContainer findLocalContainer(GroupingAggregation ga, Map<String, Object> row, String nodeId) {
		String containerKey = generateLocalContainerKey(ga, getStreamId(row));
		GroupContainer c = streamGroups.get(containerKey);
		if (c == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("分组聚合（%s）的源数据不是由数据查询提供的。",
					"GroupingAggrContext_6", "isc-iscx-platform-core", new Object[0]), ga));
		}
		if (!c.ga.equals(ga)) {
			throw new IscBizException(String.format(ResManager.loadKDString("分组聚合“%1$s”与“%2$s”使用了同一个源数据。",
					"GroupingAggrContext_7", "isc-iscx-platform-core", new Object[0]), ga, c.ga));
		}
		if (!c.nodeId.equals(nodeId)) {
			throw new IscBizException(String.format(ResManager.loadKDString("分组聚合“%s”要求的数据被其他分组聚合节点使用。",
					"GroupingAggrContext_8", "isc-iscx-platform-core", new Object[0]), ga));
		}
		return c;
	}

	/**
	 * 有数据过滤时，分录数将减少。
	 */
	/* package */synchronized void finish(Map<String, Object> row) {
		// Filtered-out rows are removed from the pending rows of every local group on their
		// stream, so those groups can still complete.
		String prefix = getStreamId(row) + "#";
		for (Map.Entry<String, GroupContainer> e : streamGroups.entrySet()) {
			GroupContainer c = e.getValue();
			if (!c.ga.isGlobal() && e.getKey().startsWith(prefix)) {
				Group group = findLocalGroup(c, row);
				// The lookup finds no group when the group was already released or the stamped id
				// is absent.
				if (group != null) {// 可能被过滤了
					group.finish(row);
					tryCreateFiberTask(group);
				}
			}
		}
	}

	private Group findLocalGroup(GroupContainer c, Map<String, Object> row) {
		int groupId = getGroupId(c, row);
		return c.groups.get(groupId);
	}

	/**
	 * "ge" is the live list of pending empty-aggregation node ids rather than a copy.
	 */
	public synchronized Map<String, Object> toJson() {
		Map<String, Object> s = new HashMap<String, Object>(streamGroups.size());
		for (Map.Entry<String, GroupingAggrContext.GroupContainer> e : streamGroups.entrySet()) {
			String key = e.getKey();
			Map<String, Object> value = e.getValue().toJson();
			s.put(key, value);
		}

		Map<String, Object> g = new HashMap<String, Object>(globalGroups.size());
		for (Map.Entry<String, GroupingAggrContext.GroupContainer> e : globalGroups.entrySet()) {
			String key = e.getKey();
			Map<String, Object> value = e.getValue().toJson();
			g.put(key, value);
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("s", s);
		data.put("g", g);
		data.put("ge", this.globalEmtpyAggr);
		return data;
	}

	/**
	 * Must run on a context with no local containers; a null map leaves the state unchanged.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void restore(Map<String, Object> map) {
		if (!streamGroups.isEmpty()) {
			throw new UnsupportedOperationException("StreamGroups is not Empty.");
		}
		if (map == null)
			return;

		Map<String, Object> g = (Map<String, Object>) map.get("g");
		Map<String, Object> s = (Map<String, Object>) map.get("s");
		List<String> ge = (List<String>) map.get("ge");
		// A map holding none of the three keys is read as a bare map of local containers, with no
		// global containers and no pending empty aggregations. A map holding only some of the keys
		// is rejected.
		if (g == null && s == null && ge == null) {
			g = new HashMap<String, Object>(0);
			ge = Collections.emptyList();
			s = map;
		} else if (g == null || s == null || ge == null) {
			throw new IllegalArgumentException(Json.toString(map));
		}

		this.globalEmtpyAggr.clear();
		this.globalEmtpyAggr.addAll(ge);

		Flow fiberFlow = stream.getFiberFlow();
		// Saved containers are matched to groupings by the id stored under "ga".
		Map<Long, GroupingAggregation> gaMap = GroupingAggrApplication.getGroupingAggregations(fiberFlow);
		for (Map.Entry<String, Object> e : s.entrySet()) {
			String containerKey = e.getKey();
			GroupContainer c = GroupingAggrContext.GroupContainer.fromJson(this, containerKey, gaMap, (Map<String, Object>) e.getValue());
			streamGroups.put(containerKey, c);
		}
		for (Map.Entry<String, Object> e : g.entrySet()) {
			String containerKey = e.getKey();
			GroupContainer c = GroupingAggrContext.GroupContainer.fromJson(this, containerKey, gaMap, (Map<String, Object>) e.getValue());
			globalGroups.put(containerKey, c);
		}
	}

	/**
	 * A complete group is always released. It is emitted only if it aggregated at least one row or
	 * the grouping supports empty aggregation.
	 */
	private void tryCreateFiberTask(Group group) {
		if (group.isComplete()) {
			if (group.isValid() || group.c.ga.isEmptyAggrSupported()) {
				createFiberTask(group);
			}
			release(group);
		}
	}

	/**
	 * Each emitted group becomes one fiber task for its node, carrying the group's output and
	 * stage, and raises the stream's total task count by one.
	 */
	private void createFiberTask(Group group) {
		Map<String, Object> data = group.generateOutput();
		AbstractDataModel model = group.getOutputModel();
		String nodeId = group.getNodeId();
		FiberTask task = new FiberTask(this.stream, nodeId, model, data, group.stage);
		stream.getWorkArea().enqueue(task);
		stream.getCounter().incTotalCount();
	}

	/**
	 * Removes the group from both maps, so its key can open a new group, and drops the container
	 * once its stream task has ended and no group remains.
	 */
	private void release(Group group) {
		GroupContainer c = group.c;
		c.groups.remove(group.groupId);
		c.groupMap.remove(group.groupKey);
		if (c.streamTaskIsEnd && c.groups.isEmpty()) {
			c.ctx.streamGroups.remove(c.containerKey);
		}
	}

}
