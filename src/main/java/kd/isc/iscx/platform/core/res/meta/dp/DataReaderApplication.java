/*
 * Flow node that runs an AbstractDataReader once per execution. It fetches the reader's input and
 * output maps, opens a connection from the connector and calls doRead; the connection is closed
 * whether doRead returns or throws.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * Single-row reader node: reads the input variable and fills the output variable over one
 * connection of the source connector.
 */
public class DataReaderApplication implements Application {
	private final Connector connector;
	private final AbstractDataReader reader;

	public DataReaderApplication(Connector connector, AbstractDataReader reader) {
		this.connector = connector;
		this.reader = reader;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Map<String, Object> input = Util.getInputData(e, reader);
		Map<String, Object> output = Util.getOutputData(e, reader);
		try (ConnectionWrapper cn = connector.getConnection()) {
			reader.doRead(e, cn, input, output);
		}
	}
}
