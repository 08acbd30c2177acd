/*
 * Base for batch load nodes. The final doBatch opens one connection from the target connector per
 * batch and passes it to the subclass's doBatch overload; the connection is closed whether that
 * call returns or throws.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.List;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Batch load node: each batch runs over one target connection; subclasses write each result into
 * the item's output.
 */
public abstract class AbstractDataBatchConsumerApplication extends AbstractBatchApplication {
	private final Connector connector;

	protected AbstractDataBatchConsumerApplication(Connector connector, AbstractDataConsumer res, int batchSize) {
		super(res, batchSize);
		this.connector = connector;
	}

	@Override
	public final void doBatch(DataStream stream, List<Data> batch) {
		try (ConnectionWrapper cn = connector.getConnection()) {
			doBatch(stream, cn, batch);
		}
	}

	/**
	 * Subclasses do the work here and must not keep cn after returning, because it is closed right
	 * away.
	 */
	public abstract void doBatch(DataStream stream, ConnectionWrapper cn, List<AbstractBatchApplication.Data> batch);
}
