/*
 * Builds an Execution whose only working members are get(String), which reads from the given
 * params map, and getDefine, which returns null; every other member throws
 * UnsupportedOperationException. Code run against it can therefore read named values but fails at
 * once on any property access, variable-object lookup, state query or lifecycle control.
 */
package kd.isc.iscx.platform.core.res.runtime.mocktest;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.c.Command;

public class MockExecutionUtil {
	/**
	 * The anonymous class holds a reference to params, not a copy, so later changes to the map
	 * show through get.
	 */
	public static Execution createMockExecution(final Map<String, Object> params) {
		Execution execution = new Execution() {

			// Both transient and regular property access throw, so any code path that stores or
			// reads execution properties fails.
			@Override
			public void setTransientProperty(String name, Object value) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Object getTransientProperty(String name) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void setProperty(String name, Object value) {
				throw new UnsupportedOperationException();
			}

			public void clearProperty(String name) {
				throw new UnsupportedOperationException();
			}

			public boolean hasProperty(String name) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Object getProperty(String name) {
				throw new UnsupportedOperationException();
			}

			public Map<String, ?> getProperties() {
				throw new UnsupportedOperationException();
			}

			@Override
			public String getId() {
				throw new UnsupportedOperationException();
			}

			// Returns null instead of throwing, so callers that only check for a process
			// definition can continue without one.
			@Override
			public ProcessElement getDefine() {
				return null;
			}

			@Override
			public FlowRuntime getRuntime() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Execution getParent() {
				throw new UnsupportedOperationException();
			}

			@Override
			public List<? extends Execution> getChildren() {
				throw new UnsupportedOperationException();
			}

			@Override
			public String getPriorId() {
				throw new UnsupportedOperationException();
			}

			public String getPriorNodeId() {
				throw new UnsupportedOperationException();
			}

			@Override
			public String getTransitionId() {
				throw new UnsupportedOperationException();
			}

			// A name absent from params yields whatever params.get returns, null for standard
			// maps, rather than an error.
			@Override
			public Object get(String name) {
				return params.get(name);
			}

			// Lookup by Variable object is unsupported; only name-based reads work.
			@Override
			public Object get(Variable variable) {
				throw new UnsupportedOperationException();
			}

			public void reset(Variable variable) {
				throw new UnsupportedOperationException();
			}

			public void reset(String name) {
				throw new UnsupportedOperationException();
			}

			public void clear(Variable variable) {
				throw new UnsupportedOperationException();
			}

			public void clear(String name) {
				throw new UnsupportedOperationException();
			}

			// Every write through set or reset throws, so the execution is effectively read-only.
			@Override
			public boolean set(String name, Object value) {
				throw new UnsupportedOperationException();
			}

			public boolean contains(String property) {
				throw new UnsupportedOperationException();
			}

			public void set(Variable variable, Object value) {
				throw new UnsupportedOperationException();
			}

			public Variable find(String name) {
				throw new UnsupportedOperationException();
			}

			public DataArea getMemory() {
				throw new UnsupportedOperationException();
			}

			// State queries and lifecycle operations such as terminate, suspend and resume all
			// throw; the object has no running state.
			public boolean isClosed() {
				throw new UnsupportedOperationException();
			}

			public boolean isBeforePartiallyCompleted() {
				throw new UnsupportedOperationException();

			}

			public boolean isStarted() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isAppStarted() {
				throw new UnsupportedOperationException();
			}

			public void terminate() {
				throw new UnsupportedOperationException();
			}

			public void suspend() {
				throw new UnsupportedOperationException();
			}

			public void resume() {
				throw new UnsupportedOperationException();
			}

			public boolean isInterrupted() {
				throw new UnsupportedOperationException();
			}

			public boolean isHalted() {
				throw new UnsupportedOperationException();

			}

			public void ignoreBiz() {
				throw new UnsupportedOperationException();
			}

			public void completeBiz() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void stop() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void appFailed(Throwable cause) {
				throw new UnsupportedOperationException();

			}

			public void restoreAppError() {
				throw new UnsupportedOperationException();
			}

			// Instruction-level access through current and getIp also throws.
			public Command current() {
				throw new UnsupportedOperationException();
			}

			public int getIp() {
				throw new UnsupportedOperationException();
			}

		};
		return execution;
	}
}
