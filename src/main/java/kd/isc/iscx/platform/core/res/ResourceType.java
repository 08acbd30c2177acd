/*
 * Maps each resource type number to a single ResourceType instance whose parse method turns a
 * stored row's id, number, name and decoded details into a Resource subclass. The registry lives
 * in a holder class filled by its static initializer, so the table is built on the first call to
 * get and is only read after that. Each entry is made by calling a parser's two-argument
 * constructor with the number and a derived second string. Resource.create looks a row's type up
 * here before asking that instance to parse the row.
 */
package kd.isc.iscx.platform.core.res;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dp.DataQuery;
import kd.isc.iscx.platform.core.res.meta.dp.DataReader;
import kd.isc.iscx.platform.core.res.meta.dp.EntriesReader;
import kd.isc.iscx.platform.core.res.meta.dp.ReferReader;
import kd.isc.iscx.platform.core.res.meta.dp.ScriptQuery;
import kd.isc.iscx.platform.core.res.meta.ds.DataTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.ds.XTableLoad;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompare;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilterX;
import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.meta.event.MQueueEvent;
import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.meta.fn.ScriptFunction;
import kd.isc.iscx.platform.core.res.meta.map.FieldMapping;
import kd.isc.iscx.platform.core.res.meta.map.GroupingAggregation;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMapping;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMappingX;

/**
 * One kind of resource: its type number (the resource class's simple name) and the parser
 * that builds the runtime resource from the stored details. Every kind is registered here by its number.
 */
public abstract class ResourceType {
	/**
	 * The key this instance is registered under in Registry.TYPES, and also the text that toString
	 * returns.
	 */
	private final String number;

	protected ResourceType(String number, String formId) {
		this.number = number;
	}

	/**
	 * Called by Resource.create with details already decoded from JSON. A missing or blank details
	 * column arrives as an empty map, never null, so implementations may call details.get
	 * directly.
	 */
	public abstract Resource parse(long id, String number, String name, Map<String, Object> details);

	/**
	 * Default for kinds that are not marked extensible; the DataTable and DataReader parsers
	 * override it to return true.
	 */
	public boolean isExtensible() {
		return false;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The registered kind with this type number, or null.
	 */
	public static ResourceType get(String number) {
		// Exact, case-sensitive match on the number, because TYPES is a plain HashMap keyed by the
		// strings registered below; the first call here triggers Registry's initialization.
		return Registry.TYPES.get(number);
	}

	@Override
	public String toString() {
		return number;
	}

	/**
	 * Holder class: the JVM initializes it, and so runs the static block, only on first access to
	 * TYPES, and the map is never written after that.
	 */
	private static final class Registry {
		private static final Map<String, ResourceType> TYPES = new HashMap<>();

		static {
			add(DataComb.DataCombParser::new, "DataComb");
			add(DataTable.DataTableParser::new, "DataTable");
			add(EntriesReader.EntriesReaderParser::new, "EntriesReader");
			add(ReferReader.ReferReaderParser::new, "ReferReader");
			add(ScriptQuery.ScriptQueryParser::new, "ScriptQuery");
			add(DataQuery.DataQueryParser::new, "DataQuery");
			add(DataReader.DataReaderParser::new, "DataReader");
			add(XTableLoad.XTableLoadParser::new, "XTableLoad");
			add(DataTableLoad.DataTableLoadParser::new, "DataTableLoad");
			add(NoticeSend.NoticeSendParser::new, "NoticeSend");
			add(DataCompare.DataCompareParser::new, "DataCompare");
			add(DataFilterX.DataFilterXParser::new, "DataFilterX");
			add(DataFilter.DataFilterParser::new, "DataFilter");
			add(ApiEvent.ApiEventParser::new, "ApiEvent");
			add(BizEvent.BizEventParser::new, "BizEvent");
			add(MQueueEvent.MQueueEventParser::new, "MQueueEvent");
			add(ManualEvent.ManualEventParser::new, "ManualEvent");
			add(TimerEvent.TimerEventParser::new, "TimerEvent");
			add(GroupingAggregation.GroupingAggregationParser::new, "GroupingAggregation");
			add(ScriptMapping.ScriptMappingParser::new, "ScriptMapping");
			add(ScriptMappingX.ScriptMappingXParser::new, "ScriptMappingX");
			add(FieldMapping.FieldMappingParser::new, "FieldMapping");
			add(ScriptFunction.ScriptFunctionParser::new, "ScriptFunction");
		}

		/**
		 * Builds the instance from the number and a second string made by prefixing "iscx_" to the
		 * lower-cased number, e.g. "DataTable" gives "iscx_datatable". A repeated number would
		 * replace the earlier entry.
		 */
		private static void add(BiFunction<String, String, ? extends ResourceType> parser, String number) {
			TYPES.put(number, parser.apply(number, "iscx_" + number.toLowerCase()));
		}
	}
}
