// Stand-in for the platform: declares a node while the flow is built.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public final class NodeBuilder implements RootBuilder {

	private final FlowBuilder flowBuilder;
	private final String id;
	private final String title;
	final Map<String, Object> attributes = new HashMap<>();
	final Map<Event, List<Listener>> listeners = new EnumMap<>(Event.class);
	private Application application;
	private Callback callback;
	Synchronizer synchronizer;
	boolean smartMerge, andSplit, multiChoice;
	int inComings, outGoings;

	NodeBuilder(FlowBuilder flowBuilder, String id, String title) {
		this.flowBuilder = flowBuilder;
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void biz(Application app) {
		biz(app, null);
	}

	public void biz(Application app, Callback callback) {
		this.application = app;
		this.callback = callback;
	}

	public Application getApplication() {
		return application;
	}

	public Callback getCallback() {
		return callback;
	}

	@Override
	public void listener(Event event, Listener l) {
		listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(l);
	}

	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	public FlowBuilder getFlowBuilder() {
		return flowBuilder;
	}

	public int inComingsCount() {
		return inComings;
	}

	public int outGoingsCount() {
		return outGoings;
	}

	public void smartMerge() {
		smartMerge = true;
	}

	public void multiChoice() {
		multiChoice = true;
	}

	public void andSplit() {
		andSplit = true;
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
