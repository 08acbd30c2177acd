/*
 * Turns a data flow definition and its diagram map into a Flow for the fiber flow engine, and
 * rejects graphs that could run in an unsafe order. parse drives the steps. Diagram nodes become
 * node builders bound to their resources, and edges become transitions. Join and split behaviour
 * is then set from edge counts and from the MULTI_CHOICE flag that edge building leaves. The
 * trigger is set up from the event model, connector and node id that start-node building stores on
 * the builder. Once built, the flow is checked for cycles and for batch or global
 * empty-aggregation nodes whose order is not fixed. Public helpers read a node's RESOURCE
 * attribute back to find its data models and variable values.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FC;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.TransitionBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.meta.map.GroupingAggrApplication;
import kd.isc.iscx.platform.core.res.meta.map.GroupingAggregation;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowFiberLogger;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeCheckCancelSignalListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeCompletedListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeResumeListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeSuspendListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberRuntimeCompletedListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberRuntimeTerminatedListener;

/**
 * 解析数据流定义
 */
public class DataFlowParser {

	/**
	 * Builds and validates the flow in one pass; any failed rule throws IscBizException or
	 * IllegalArgumentException, so no Flow is returned for an invalid diagram.
	 */
	@SuppressWarnings("unchecked")
	static Flow parse(DataFlowDefine def, Map<String, Object> diagram) {// 根据flow图转换为fiber流程引擎的流程图
		String title = def.getName() + "(" + def.getNumber() + ")";
		String id = String.valueOf(def.getId());
		FlowBuilder builder = FC.getFactory().newInstance(id, title);
		builder.setLogger(RUNTIME_LOG);// 设置FlowBuilder，用于构建一个流程

		// Nodes must exist before buildTransition, which looks up source nodes by id to flag
		// MULTI_CHOICE.
		buildNodes(diagram, builder, def);// 添加节点
		buildTransition(diagram, builder);// 添加节点之间的连接信息

		// Must follow buildTransition because it reads incoming and outgoing counts and the
		// MULTI_CHOICE flag; the trigger step must follow buildNodes because it reads the EVENT_*
		// attributes that buildStartNode writes.
		setNodesFeature(diagram, builder);// 添加节点本身的信息
		buildDataStreamTrigger(def, builder);// 初始化触发器

		builder.getRootBuilder().listener(Event.ON_TERMINATED, FiberRuntimeTerminatedListener.L);// 流水线停止的回调事件
		Flow flow = builder.end();// 通过FlowBuilder来构建Flow类

		// These checks need the finished node list and graph, so they run on the built Flow rather
		// than on the builder.
		checkPathCycle(flow);
		checkConcurrentBatchTask(flow);
		checkConcurrentGlobalEmptyAggr(flow);

		return flow;
	}

	/**
	 * Multi-choice takes precedence over and-split, so a node with one conditional normal edge
	 * gets multiChoice even with a single outgoing edge. With two unconditional outgoing edges it
	 * gets andSplit. Any node with more than one incoming edge gets smartMerge; End nodes already
	 * got it in buildNodes whatever their count.
	 */
	@SuppressWarnings("unchecked")
	private static void setNodesFeature(Map<String, Object> diagram, FlowBuilder builder) {// 设置节点本身的信息
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "nodes");
		for (Map<String, Object> item : nodes) {
			NodeBuilder node = builder.getNode(D.s(item.get("id")));
			if (node.inComingsCount() > 1) {
				node.smartMerge();// 智能聚合
			}
			if (D.x(node.getAttribute("MULTI_CHOICE"))) {
				node.multiChoice();// 多路选择
			} else if (node.outGoingsCount() > 1) {
				node.andSplit();// 与分支
			}
		}
	}

	/**
	 * The RESOURCE attribute is set only by buildNodes, and only for diagram items that carry
	 * details.resource.id.
	 */
	public static Resource getResource(Node node) {
		return (Resource) node.getAttribute("RESOURCE");
	}

	public static Resource getResource(Execution e) {
		return (Resource) e.getDefine().getAttribute("RESOURCE");
	}

	/**
	 * A DataHandler yields (input, output), while an event model puts its params in the input
	 * slot. Any other resource yields a pair of nulls.
	 */
	public static Pair<AbstractDataModel, AbstractDataModel> getDataModel(Execution e) {// 获得输入参数和输出参数信息
		Resource res = getResource(e);
		if (res instanceof DataHandler) {
			DataHandler h = (DataHandler) res;
			return new Pair<AbstractDataModel, AbstractDataModel>(h.getInput(), h.getOutput());
		} else if (res instanceof AbstractEventModel) {
			AbstractEventModel event = (AbstractEventModel) res;
			return new Pair<AbstractDataModel, AbstractDataModel>(event.getParams(), event.getOutput());
		} else {
			return new Pair<AbstractDataModel, AbstractDataModel>(null, null);
		}
	}

	/**
	 * Same resource mapping as getDataModel, but each model's variable name is resolved and its
	 * current value read from the execution.
	 */
	public static Pair<Object, Object> getInputAndOutput(Execution e) {
		Resource res = getResource(e);
		if (res instanceof DataHandler) {
			DataHandler h = (DataHandler) res;
			String inputVar = h.getInput().getVariableName();
			String outputVar = h.getOutput().getVariableName();
			return new Pair<Object, Object>(e.get(inputVar), e.get(outputVar));
		} else if (res instanceof AbstractEventModel) {
			AbstractEventModel event = (AbstractEventModel) res;
			String inputVar = event.getParams().getVariableName();
			String outputVar = event.getOutput().getVariableName();
			return new Pair<Object, Object>(e.get(inputVar), e.get(outputVar));
		} else {
			return new Pair<Object, Object>(null, null);
		}
	}

	/**
	 * Unlike getDataModel, the event branch returns the event's output model and value as the
	 * input. The cast assumes the variable holds a Map.
	 */
	@SuppressWarnings("unchecked")
	public static Pair<AbstractDataModel, Map<String, Object>> getInput(Execution e) {
		Resource res = getResource(e);
		if (res instanceof DataHandler) {
			DataHandler h = (DataHandler) res;
			AbstractDataModel inputDataModel = h.getInput();
			String inputVar = inputDataModel.getVariableName();
			return new Pair<AbstractDataModel, Map<String, Object>>(inputDataModel, (Map<String, Object>) e.get(inputVar));
		} else if (res instanceof AbstractEventModel) {
			AbstractEventModel event = (AbstractEventModel) res;
			AbstractDataModel outputDataModel = event.getOutput();
			String inputVar = outputDataModel.getVariableName();
			return new Pair<AbstractDataModel, Map<String, Object>>(outputDataModel, (Map<String, Object>) e.get(inputVar));
		} else {
			return new Pair<AbstractDataModel, Map<String, Object>>(null, null);
		}
	}

	/**
	 * A node with a resource must be either a DataHandler or, only on the node with id "1", an
	 * event model; anything else throws. A node without a resource id gets no RESOURCE attribute
	 * and skips these checks.
	 */
	@SuppressWarnings("unchecked")
	private static void buildNodes(Map<String, Object> diagram, FlowBuilder builder, DataFlowDefine def) {
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "nodes");
		for (Map<String, Object> item : nodes) {
			NodeBuilder node = builder.node(D.s(item.get("id")), D.s(item.get("name")));// 这里的节点是从diagram上拿到的id信息
			Object resId = ResourceUtil.getValue(item, "details", "resource", "id");
			if (resId != null) {
				Resource res = ResourceUtil.getResource(D.l(resId));
				node.setAttribute("RESOURCE", res);// 把节点对应的资源记录到节点属性中

				if (res instanceof DataHandler) {// 如果是数据处理资源
					buildNode(def, item, node, (DataHandler) res);
				} else if (res instanceof AbstractEventModel && node.getId().equals("1")) {// 如果是开始节点类型
					buildStartNode(builder, node, def, (AbstractEventModel) res, item, diagram);
				} else {
					String message = String.format(ResManager.loadKDString("资源“%1$s”没有实现 ForDataFlow 接口，不能用于节点“%2$s”。", "DataFlowParser_13", "isc-iscx-platform-core"), res, node.getTitle());
					throw new IscBizException(message);
				}
			}
			// Only nodes whose application is still unset get the completion listener here.
			// DataHandler nodes get theirs in buildNode unless they are terminal.
			if (node.getApplication() == null) {// 添加节点完成的监听器
				node.listener(Event.ON_COMPLETED, FiberNodeCompletedListener.L);
			}
			node.listener(Event.ON_SUSPENED, FiberNodeSuspendListener.L);
			node.listener(Event.ON_RESUMED, FiberNodeResumeListener.L);
			node.setSynchronizer(DataFlowNodeExecutionSync.IMPL);

			// An End node gets the runtime-completed listener and smartMerge whatever its incoming
			// count.
			boolean isEndNode = "End".equals(item.get("type"));// 如果是结束节点类型
			if (isEndNode) {// 添加监听器
				node.listener(Event.ON_COMPLETED, FiberRuntimeCompletedListener.L);// 添加执行完成回调监听器
				node.smartMerge();
			}
		}
	}

	/**
	 * The event's params become a variable only when input pass-through is enabled; the output
	 * variable is always declared. Connector, model and node id are parked on the builder for
	 * buildDataStreamTrigger.
	 */
	private static void buildStartNode(FlowBuilder builder, NodeBuilder node, DataFlowDefine def, AbstractEventModel res, Map<String, Object> item,
		Map<String, Object> diagram) {
		if (D.x(diagram.get("input_pass_through_enabled"))) {
			createVariable(node.getFlowBuilder(), res.getParams());
		}
		createVariable(node.getFlowBuilder(), res.getOutput());
		builder.setAttribute("EVENT_CONNECTOR", getEventConnector(def, res, item));
		builder.setAttribute("EVENT_MODEL", res);
		builder.setAttribute("EVENT_NODE_ID", node.getId());
	}

	/**
	 * Connectors are keyed by system number from the start node's bindings. The result is null
	 * when the event has no system info or no binding matches its number.
	 */
	private static Connector getEventConnector(DataFlowDefine def, AbstractEventModel res, Map<String, Object> item) {
		Map<String, Connector> connectors = getConnectors(def, item);
		SystemInfo systemInfo = res.getSystemInfo();
		if (systemInfo == null) {
			return null;
		}
		String connectorAlias = systemInfo.getNumber();
		return connectors.get(connectorAlias);
	}

	/**
	 * Fails when the definition's event model does not equal the one stored by buildStartNode.
	 * Declaring the output variable again is harmless, because createVariable skips existing
	 * names.
	 */
	private static void buildDataStreamTrigger(DataFlowDefine def, FlowBuilder builder) {
		AbstractEventModel eventModel = def.getEventModel();
		if (!eventModel.equals(builder.getAttribute("EVENT_MODEL"))) {
			throw new IscBizException(ResManager.loadKDString("数据流开始节点的事件模型与启动方案的事件模型不一致。", "DataFlowParser_2", "isc-iscx-platform-core"));
		}

		Connector connector = (Connector) builder.getAttribute("EVENT_CONNECTOR");
		String nodeId = (String) builder.getAttribute("EVENT_NODE_ID");
		def.initTrigger(connector, nodeId);// 根据触发器事件的定义生成触发器
		createVariable(builder, eventModel.getOutput());
	}

	/**
	 * Variables are declared before res.build so the handler sees them. checkBatchMode runs
	 * afterwards because it validates the application and callback that build sets. The
	 * is_terminal attribute is later read by checkPathCycle and calcTerminalNodeCount.
	 */
	@SuppressWarnings("unchecked")
	private static void buildNode(DataFlowDefine def, Map<String, Object> item, NodeBuilder node, DataHandler res) {
		createVariable(node.getFlowBuilder(), res.getInput());
		createVariable(node.getFlowBuilder(), res.getOutput());
		Map<String, Object> details = (Map<String, Object>) item.get("details");

		res.build(node, details, getConnectors(def, item), D.x(item.get("batch_mode")));
		checkBatchMode(item, res, node);

		node.listener(Event.ON_READY, FiberNodeCheckCancelSignalListener.L);// 节点启动时运行的监听器
		if (!res.isFiberTerminal()) {
			node.listener(Event.ON_COMPLETED, FiberNodeCompletedListener.L);// 节点停止时运行的监听器
		}

		node.setAttribute("is_terminal", res.isFiberTerminal());
	}

	/**
	 * A handler that is not BatchSupportable is always checked as non-batch, even when batch_mode
	 * is true. Batch rules apply only when both conditions hold.
	 */
	private static void checkBatchMode(Map<String, Object> item, DataHandler res, NodeBuilder node) {
		if (!(res instanceof BatchSupportable)) {
			checkNodeForNotBatchMode(node);
		} else {
			boolean batchMode = D.x(item.get("batch_mode"));
			if (batchMode) {
				checkNodeForBatchMode(node);
			} else {
				checkNodeForNotBatchMode(node);
			}
		}
	}

	/**
	 * A non-batch node may use neither an AbstractBatchApplication nor a callback.
	 */
	private static void checkNodeForNotBatchMode(NodeBuilder node) {
		if (node.getApplication() instanceof AbstractBatchApplication) {
			String message = String.format(ResManager.loadKDString("节点“%s”没有启用批处理模式，但它的 application 继承了 AbstractBatchApplication。",
					"DataFlowParser_14", "isc-iscx-platform-core"), node);
			throw new IscBizException(message);
		}
		if (node.getCallback() != null) {
			String message = String.format(ResManager.loadKDString("节点“%s”没有启用了批处理模式，但它设置了 callback。", "DataFlowParser_15", "isc-iscx-platform-core"),
					node);
			throw new IscBizException(message);
		}
	}

	/**
	 * A batch node needs an AbstractBatchApplication and exactly the
	 * BatchSupportable.WAIT_FOR_BATCH_TASK callback, compared by reference.
	 */
	private static void checkNodeForBatchMode(NodeBuilder node) {
		if (!(node.getApplication() instanceof AbstractBatchApplication)) {
			String message = String.format(ResManager.loadKDString("节点“%s”启用了批处理模式，但它的 application 没有继承 AbstractBatchApplication。",
					"DataFlowParser_16", "isc-iscx-platform-core"), node);
			throw new IscBizException(message);
		}
		if (node.getCallback() == null) {
			String message = String.format(ResManager.loadKDString("节点“%s”启用了批处理模式，但它没有设置 callback，将导致数据线任务无法与批处理任务正确交互。",
					"DataFlowParser_17", "isc-iscx-platform-core"), node);
			throw new IscBizException(message);
		} else if (node.getCallback() != BatchSupportable.WAIT_FOR_BATCH_TASK) {
			String message = String.format(ResManager.loadKDString("节点“%s”启用了批处理模式，但它设置的 callback 不是 BatchSupportable.WAIT_FOR_BATCH_TASK。",
					"DataFlowParser_18", "isc-iscx-platform-core"), node);
			throw new IscBizException(message);
		}
	}

	/**
	 * Declares each variable name once, so when two models share a name the first one registered
	 * keeps its title, type and data_model attribute.
	 */
	private static void createVariable(FlowBuilder flow, AbstractDataModel m) {
		String name = m.getVariableName();
		if (flow.getVariable(name) == null) {
			flow.variable(name, name, m.getName(), m.getDataType())//
					.setAttribute("data_model", m);
		}
	}

	/**
	 * The "connctor_binding" key is read as spelled in the stored details. A missing list gives an
	 * empty map. A binding without system_connector throws. A repeated system_number overwrites
	 * the earlier connector, and the LinkedHashMap keeps binding order.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Connector> getConnectors(DataFlowDefine def, Map<String, Object> item) {
		List<Map<String, Object>> bindings = (List<Map<String, Object>>) ResourceUtil.getValue(item, "details",
				"connctor_binding");
		if (bindings == null) {
			return Collections.emptyMap();
		}
		Map<String, Connector> connectors = new LinkedHashMap<String, Connector>(bindings.size());
		for (Map<String, Object> e : bindings) {
			String key = D.s(e.get("system_number"));
			String alias = D.s(e.get("system_connector"));
			if (alias != null) {
				connectors.put(key, def.getConnector(alias));
			} else {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点“%s”没有指定连接器。", "DataFlowParser_19", "isc-iscx-platform-core"), item.get("name")));
			}
		}
		return connectors;
	}

	/**
	 * Transition ids join source and target ids, so an edge from node 1 to node 3 gets "1-3". A
	 * second edge between the same pair is ignored, so only the first edge's type and condition
	 * count. Only a condition on a NORMAL edge marks the source as MULTI_CHOICE.
	 */
	@SuppressWarnings({ "unchecked", "null" })
	private static void buildTransition(Map<String, Object> diagram, FlowBuilder flow) {
		List<Map<String, Object>> edges = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "edges");
		Set<String> trans = new HashSet<String>(edges.size());
		for (Map<String, Object> e : edges) {
			String from = D.s(e.get("src_node_id"));// 起始节点的ID
			String to = D.s(e.get("dst_node_id"));// 终点节点的ID
			String id = from + '-' + to;// 拼接
			if (trans.add(id)) {
				Transition.Type type = getTransitionType(e);
				TransitionBuilder t = flow.transition(id, id, from, to, type);
				ScriptCondition c = getTransitionCondition(e);
				if (c != null) {
					t.setCondition(c);
					if (type == Transition.Type.NORMAL) {
						flow.getNode(from).setAttribute("MULTI_CHOICE", true);
					}
				}
			}
		}
	}

	/**
	 * With no line_script, the transition has no condition.
	 */
	private static ScriptCondition getTransitionCondition(Map<String, Object> e) {
		String s = D.s(e.get("line_script"));// 节点连接线上的脚本
		if (s == null) {
			return null;
		}
		return new ScriptCondition(s);
	}

	/**
	 * A missing line_type defaults to NORMAL; an unrecognised value throws.
	 */
	private static Transition.Type getTransitionType(Map<String, Object> e) {
		String type = D.s(e.get("line_type"));// 节点连接线的类型，ErrorTransition为异常连接线，CompensationTransition为补偿连接线，NormalTransition为正常的连接线
		if (type == null || "NormalTransition".equals(type)) {
			return Transition.Type.NORMAL;
		} else if ("ErrorTransition".equals(type)) {
			return Transition.Type.ERROR;
		} else if ("CompensationTransition".equals(type)) {
			return Transition.Type.COMPENSATION;
		} else {
			throw new IllegalArgumentException("Illegal transition type '" + type + "'.");
		}
	}

	/**
	 * Edges leaving terminal nodes are left out of the graph, so a path that loops back only
	 * through a terminal node is not treated as a cycle.
	 */
	private static void checkPathCycle(Flow flow) {
		Graph<String> g = new Graph<String>();// 创建一个有向拓扑图
		for (Node n : flow.getRoot().getChildren()) {// 获取根节点下所有子节点
			g.appendVertex(n.getId(), n.getId());// 往拓扑图中添加点
		}
		for (Node n : flow.getRoot().getChildren()) {// 排除终止节点的出线之后往拓扑图里面添加连线
			for (Transition t : n.getOutGoing()) {
				// 排除终止节点
				if (!D.x(t.getSource().getAttribute("is_terminal"))) {
					g.appendEdge(t.getSource().getId(), t.getTarget().getId(), t);
				}
			}
		}

		// A sorted sequence shorter than the node count means some nodes could not be ordered,
		// which is taken as a cycle. For example, 4 nodes with a 2-node loop sort to 2.
		List<String> sequence = g.topSort();// 拓扑排序，判断是否存在环
		if (sequence.size() != flow.getRoot().getChildren().size()) {
			throw new IscBizException(ResManager.loadKDString("数据流图中存在环，不可启用。", "DataFlowParser_10", "isc-iscx-platform-core"));
		}
	}

	/**
	 * Counts the nodes that buildNode flagged with is_terminal true.
	 */
	static int calcTerminalNodeCount(Flow flow) {
		int count = 0;
		for (Node n : flow.getRoot().getChildren()) {// 遍历根节点下所有的子节点，统计终止节点的个数
			if (D.x(n.getAttribute("is_terminal"))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * With zero or one batch node there is nothing to order. Otherwise every pair must be linked
	 * by a path in one direction.
	 */
	private static void checkConcurrentBatchTask(Flow flow) {
		List<Node> batchTasks = new ArrayList<Node>();
		for (Node node : flow.getRoot().getChildren()) {// 迭代所有节点，统计批处理任务
			if (node.getApplication() instanceof AbstractBatchApplication) {
				batchTasks.add(node);
			}
		}
		if (batchTasks.size() <= 1) {
			return;
		}
		checkReachable(flow, batchTasks);
	}

	// 校验给定节点之间是否相互可达
	private static void checkReachable(Flow flow, List<Node> batchTasks) {
		kd.isc.iscb.util.flow.core.i.arithmetic.Graph g = flow.getRoot().getGraph();// 获取图
		Node[] nodes = batchTasks.toArray(new Node[batchTasks.size()]);// 待校验节点的集合
		// i runs up to the second-to-last node and j from the second, so every pair with i < j is
		// visited; with three nodes that includes (0,1), (0,2) and (1,2).
		for (int i = 0, k = nodes.length - 1; i < k; i++) {
			for (int j = 1; j < nodes.length; j++) {
				Node a = nodes[i];
				Node b = nodes[j];
				if (!isReachable(g, a, b)) {
					throw new IscBizException(String.format(ResManager.loadKDString("节点“%1$s”与节点“%2$s”之间的执行顺序不确定，请在二者之间添加连线确定执行的先后顺序。", "DataFlowParser_20",
							"isc-iscx-platform-core"), a, b));
				}
			}
		}
	}

	/**
	 * Selects nodes whose grouping aggregation is global and supports empty aggregation. The list
	 * is stored as GLOBAL_EMPTY_AGGR even when it has zero or one entry, before the pairwise order
	 * check.
	 */
	private static void checkConcurrentGlobalEmptyAggr(Flow flow) {
		List<Node> list = new ArrayList<Node>();
		for (Node node : flow.getRoot().getChildren()) {
			Application app = node.getApplication();
			if (app instanceof GroupingAggrApplication) {
				GroupingAggregation ga = ((GroupingAggrApplication) app).getGroupingAggregation();
				if (ga.isGlobal() && ga.isEmptyAggrSupported()) {
					list.add(node);
				}
			}
		}
		flow.setAttribute("GLOBAL_EMPTY_AGGR", list);
		if (list.size() <= 1) {
			return;
		}
		checkReachable(flow, list);
	}

	/**
	 * A pair counts as ordered when a path exists in either direction.
	 */
	private static boolean isReachable(kd.isc.iscb.util.flow.core.i.arithmetic.Graph g, Node a, Node b) {
		return g.reach(a.getId(), b.getId()) || g.reach(b.getId(), a.getId());
	}

	/**
	 * One logger instance is shared by every flow that parse builds.
	 */
	private static final Logger RUNTIME_LOG = new DataFlowFiberLogger();
}
