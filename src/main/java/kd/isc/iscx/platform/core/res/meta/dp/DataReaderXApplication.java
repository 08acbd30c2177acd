/*
 * Batch node for DataReader. The batch size comes from the reader's own settings, and doBatch
 * opens one connection per batch and calls doRead for each item in order.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.List;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Batch reader node: every item of a batch is read over the same connection.
 */
public class DataReaderXApplication extends AbstractBatchApplication {
	private final DataReader reader;
	private final Connector connector;

	public DataReaderXApplication(DataReader reader, Connector connector) {
		super(reader, reader.getBatchSize());
		this.reader = reader;
		this.connector = connector;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> batch) {
		try (ConnectionWrapper cn = connector.getConnection()) {
			for (Data data : batch) {
				// There is no Execution per item, so null is passed. An exception on one item
				// stops the remaining items and closes the connection.
				reader.doRead(null, cn, data.getInput(), data.getOutput());
			}
		}
	}
}
