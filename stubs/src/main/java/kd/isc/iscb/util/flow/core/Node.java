// Stand-in for the platform: a built node: attributes, application, callback, synchronizer, listeners, split/join mode, transitions.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class Node implements ProcessElement {

	private final String id;
	private final String title;
	private final Map<String, Object> attributes;
	private final Application application;
	private final Callback callback;
	private final Synchronizer synchronizer;
	private final Map<Event, List<Listener>> listeners;
	private final boolean smartMerge;
	private final boolean andSplit;
	private final boolean multiChoice;
	final List<Transition> outGoing = new ArrayList<>();
	final List<Transition> inComing = new ArrayList<>();

	Node(NodeBuilder b) {
		this.id = b.getId();
		this.title = b.getTitle();
		this.attributes = b.attributes;
		this.application = b.getApplication();
		this.callback = b.getCallback();
		this.synchronizer = b.synchronizer;
		this.listeners = new EnumMap<>(b.listeners);
		this.smartMerge = b.smartMerge;
		this.andSplit = b.andSplit;
		this.multiChoice = b.multiChoice;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Application getApplication() {
		return application;
	}

	public Callback getCallback() {
		return callback;
	}

	public Synchronizer getSynchronizer() {
		return synchronizer;
	}

	public List<Transition> getOutGoing() {
		return Collections.unmodifiableList(outGoing);
	}

	public List<Transition> getInComing() {
		return Collections.unmodifiableList(inComing);
	}

	public boolean isSmartMerge() {
		return smartMerge;
	}

	public boolean isAndSplit() {
		return andSplit;
	}

	public boolean isMultiChoice() {
		return multiChoice;
	}

	List<Listener> getListeners(Event event) {
		List<Listener> l = listeners.get(event);
		return l == null ? Collections.<Listener> emptyList() : l;
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
