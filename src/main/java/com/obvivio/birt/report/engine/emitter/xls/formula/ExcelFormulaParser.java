/*
 * Walks a BIRT report design to record, for each table, list and chart, which column bindings can
 * become live spreadsheet formulas and which data items show each binding. parse() hands this
 * object to a ReportDesignVisitor, which calls back into visitTable, visitList and
 * visitExtendedItem. Each handled item takes its binding names from its first query, builds
 * Formula objects through PreparedBindingCreator, and stores the result in dataMappingInfos, keyed
 * by the design handle. For listings, resolve then matches bindings to data items band by band. It
 * marks each item complete or not from the item's hide rules for the target format and from how
 * its binding's aggregate scope compares with the band holding it.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.PreparedBindingCreator;
import com.obvivio.birt.report.engine.emitter.xls.model.ReportDesignVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.engine.ir.DataItemDesign;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignVisitor;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.GroupHandle;
import org.eclipse.birt.report.model.api.HideRuleHandle;
import org.eclipse.birt.report.model.api.ListHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.TableHandle;

/**
 * Only the list, table and extended-item hooks of DesignVisitor are overridden here, so no other
 * element kind adds an entry to the mapping.
 */
public class ExcelFormulaParser extends DesignVisitor {

	private static Logger logger = Logger.getLogger(ExcelFormulaParser.class
			.getName());
	/**
	 * Filled by parseChart and parseListing with one entry per handled element; visiting the same
	 * handle again replaces the earlier entry.
	 */
	private Map<ReportElementHandle, ItemInfo> dataMappingInfos = new HashMap<ReportElementHandle, ItemInfo>();
	private Report report;

	/**
	 * When false, listings collect no formulas from their bands, but their data items are still
	 * matched to bindings; charts ignore this flag.
	 */
	private boolean enableLiveFormula;
	/**
	 * Picks the format name, "xls" or "xlsx", that hide rules are compared against.
	 */
	private boolean isXls = true;

	/**
	 * Position codes passed to resolveSlot: table header and footer use -1 and the detail band
	 * uses -2, while group bands pass their 0-based group index, so the three kinds never collide.
	 */
	public static final int TABLE_LEVEL = -1;
	public static final int DETAIL_LEVEL = -2;

	public ExcelFormulaParser(Report report, boolean enableLiveFormula,
			boolean isXls) {
		this.report = report;
		this.enableLiveFormula = enableLiveFormula;
		this.isXls = isXls;
	}

	/**
	 * Must run before getDataMappingInfos is read; the visitor walks the design held by the report
	 * and calls the visit methods below.
	 */
	public void parse() {
		ReportDesignHandle handle = report.getReportDesign();

		ReportDesignVisitor visitor = new ReportDesignVisitor(this);

		visitor.apply(handle);
	}

	protected void visitList(ListHandle list) {
		parseListing(list);
	}

	protected void visitTable(TableHandle table) {
		parseListing(table);
	}

	protected void visitExtendedItem(ExtendedItemHandle item) {
		String name = item.getExtensionName();
		if ("Chart".equals(name)) {
			parseChart(item);
		}
	}

	private void parseChart(ExtendedItemHandle item) {
		ReportItemHandle currentView = (ReportItemHandle) item.getCurrentView();
		// An item whose current view is a different element is skipped, so only an element that
		// renders itself is parsed.
		if (currentView != null && currentView != item) {
			return;
		}
		IDataQueryDefinition[] queries = this.report
				.getQueryByReportHandle(item);
		IBaseQueryDefinition query = null;

		if (queries == null || queries.length == 0) {
			return;
		} else if (queries[0] instanceof IBaseQueryDefinition) {
			query = (IBaseQueryDefinition) queries[0];
			// A chart whose query does not use detail rows gets no entry at all.
			if (!query.usesDetails()) {
				return;
			}

			List<String> columns = new ArrayList<String>();
			if (query != null) {
				Map<String, Object> bindings = query.getBindings();

				columns.addAll(bindings.keySet());
			}

			// Chart formulas carry no data item handle; a binding that fails to prepare or throws
			// is left out of the formulas but is still added as a column below.
			List<Formula> formulas = new ArrayList<Formula>();

			Iterator<String> columnIterator = columns.iterator();
			while (columnIterator.hasNext()) {
				String column = columnIterator.next();
				try {
					IPreparedBinding preparedBinding = PreparedBindingCreator
							.create(column, query);
					// if not prepared success, just ignore it
					if (preparedBinding == null) {
						continue;
					}
					formulas.add(new Formula(null, column, query,
							preparedBinding));
				} catch (BirtException e) {
					logger.log(Level.WARNING, e.getLocalizedMessage(), e);
				}
			}

			ItemInfo mappingInfo = new ItemInfo(formulas);
			for (String column : columns) {
				mappingInfo.addColumn(column);
			}

			this.dataMappingInfos.put(item, mappingInfo);
		}
	}

	/**
	 * Builds a TableDataMappingInfo from the first query's bindings: formulas are gathered only
	 * when live formulas are on, data items are matched to bindings, and every binding named by a
	 * formula is then added as a column.
	 */
	private void parseListing(ListingHandle listingHandle) {
		ReportItemHandle currentView = (ReportItemHandle) listingHandle.getCurrentView();

		if (currentView != null && currentView != listingHandle) {
			return;
		}

		IDataQueryDefinition[] queries = this.report
				.getQueryByReportHandle(listingHandle);
		IBaseQueryDefinition query = null;
		if (queries == null) {
			return;
		}

		if (queries.length == 0) {
			return;
		}

		query = (IBaseQueryDefinition) queries[0];

		List<String> columns = new ArrayList<String>();
		if (query != null) {
			Map<String, Object> bindings = query.getBindings();

			columns.addAll(bindings.keySet());
		}

		List<Formula> formulas = new ArrayList<Formula>();

		SlotHandle detail = listingHandle.getDetail();

		if (this.enableLiveFormula) {
			parseBand(formulas, listingHandle, detail, query);

			SlotHandle groupSlot = listingHandle.getGroups();

			// Groups run from last to first, header before footer, after the detail band and
			// before the table header and footer; this fixes the order of the formulas list.
			for (int i = groupSlot.getCount() - 1; i >= 0; i--) {
				GroupHandle group = (GroupHandle) groupSlot.get(i);

				parseBand(formulas, listingHandle, group.getHeader(), query);

				parseBand(formulas, listingHandle, group.getFooter(), query);
			}

			parseBand(formulas, listingHandle, listingHandle.getHeader(), query);

			parseBand(formulas, listingHandle, listingHandle.getFooter(), query);
		}

		// resolve removes each matched name from columns, so afterwards the list holds only
		// bindings that no data item shows.
		Map<DataItem, String> dataHandle2ColumnBinding = resolve(
				listingHandle, columns);

		TableDataMappingInfo mappingInfo = new TableDataMappingInfo(formulas,
				dataHandle2ColumnBinding);

		// An absent or empty detail band marks the mapping as having no detail rows.
		if (detail == null || detail.getContents() == null
				|| detail.getContents().isEmpty()) {
			mappingInfo.setHasDetail(false);
		}

		this.dataMappingInfos.put(listingHandle, mappingInfo);

		if (!formulas.isEmpty()) {
			// The list can repeat a name, so addColumn may be called more than once for the same
			// binding.
			List<String> referencedBindings = getReferencedBindings(formulas);

			for (String binding : referencedBindings) {
				mappingInfo.addColumn(binding);
			}
		}
	}

	private void parseBand(List<Formula> formulas,
			ListingHandle listingHandle, SlotHandle slot,
			IBaseQueryDefinition query) {
		if (slot == null) {
			return;
		}

		List items;
		// Tables nest items in rows and cells, lists hold them directly in the slot; any other
		// listing kind adds nothing.
		if (listingHandle instanceof TableHandle) {
			List<RowHandle> rows = slot.getContents();

			for (RowHandle row : rows) {

				List<CellHandle> cells = row.getCells().getContents();

				for (CellHandle cell : cells) {

					items = cell.getContent().getContents();

					parseFormula(formulas, listingHandle, items, query);
				}

			}

		} else if (listingHandle instanceof ListHandle) {
			items = slot.getContents();

			parseFormula(formulas, listingHandle, items, query);
		}
	}

	private void parseFormula(List<Formula> formulas,
			ListingHandle listingHandle, List<ReportItemHandle> items,
			IBaseQueryDefinition query) {
		// Only data items yield formulas; grids are descended cell by cell so data items in nested
		// grids are found, and other items are skipped.
		for (ReportItemHandle item : items) {
			if (item instanceof DataItemHandle) {
				Formula formula = parseFormula(listingHandle,
						(DataItemHandle) item, query);
				if (formula != null) {
					formulas.add(formula);
				}

			} else if (item instanceof GridHandle) {

				List<RowHandle> rows = ((GridHandle) item).getRows()
						.getContents();
				for (RowHandle row : rows) {
					List<CellHandle> cells = row.getCells().getContents();
					for (CellHandle cell : cells) {
						List<ReportItemHandle> gridItems = cell.getContent()
								.getContents();
						parseFormula(formulas, listingHandle, gridItems, query);
					}
				}

			}
		}
	}

	private Formula parseFormula(ListingHandle listingHandle,
			DataItemHandle dataItemHandle, IBaseQueryDefinition query) {
		String resultSetColumn = dataItemHandle.getResultSetColumn();

		// The data item's result set column is looked up among the listing's own column bindings;
		// an item with no such binding gives no formula.
		ComputedColumnHandle computedColumn = listingHandle
				.findColumnBinding(resultSetColumn);

		if (computedColumn != null) {
			return parseFormula(listingHandle, dataItemHandle, computedColumn,
					query);
		}

		return null;
	}

	private Formula parseFormula(ListingHandle listingHandle,
			DataItemHandle dataItemHandle, ComputedColumnHandle computedColumn,
			IBaseQueryDefinition query) {
		Formula formula = getFormula(dataItemHandle, computedColumn.getName(),
				query);
		if (formula != null) {
			String aggregateOn = computedColumn.getAggregateOn();

			String aggregateFunction = computedColumn.getAggregateFunction();

			// The binding's aggregate scope becomes the formula's group level, using the 1-based
			// numbering of getGroupLevel below.
			formula.setGroupLevel(getGroupLevel(listingHandle, aggregateOn,
					aggregateFunction));
		}

		return formula;
	}

	/**
	 * Returns null when the binding cannot be prepared or PreparedBindingCreator throws; the
	 * exception is logged as a warning, not rethrown.
	 */
	public Formula getFormula(DataItemHandle item, String name,
			IBaseQueryDefinition query) {
		try {
			IPreparedBinding preparedBinding = PreparedBindingCreator.create(
					name, query);

			if (preparedBinding == null) {
				return null;
			}

			return new Formula(item, name, query, preparedBinding);
		} catch (BirtException e) {
			logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}

		return null;
	}

	/**
	 * Bands are visited as detail, then each group's header and footer from first group to last,
	 * then table header and footer. A binding is removed once matched, so a binding shown in
	 * several places maps only to the first data item found in this order. For example, "total"
	 * shown in both the detail band and the table footer maps to the detail item, checked at
	 * DETAIL_LEVEL.
	 */
	private Map<DataItem, String> resolve(
			ListingHandle listingHandle, List<String> unresolvedBindings) {
		Map<DataItem, String> dataHandle2ColumnBinding = new HashMap<DataItem, String>();

		SlotHandle detail = listingHandle.getDetail();

		resolveSlot(listingHandle, unresolvedBindings,
				dataHandle2ColumnBinding, detail, DETAIL_LEVEL);

		SlotHandle groupSlot = listingHandle.getGroups();

		for (int i = 0; i < groupSlot.getCount(); i++) {
			GroupHandle group = (GroupHandle) groupSlot.get(i);

			resolveSlot(listingHandle, unresolvedBindings,
					dataHandle2ColumnBinding, group.getHeader(), i);

			resolveSlot(listingHandle, unresolvedBindings,
					dataHandle2ColumnBinding, group.getFooter(), i);
		}

		resolveSlot(listingHandle, unresolvedBindings,
				dataHandle2ColumnBinding, listingHandle.getHeader(), TABLE_LEVEL);

		resolveSlot(listingHandle, unresolvedBindings,
				dataHandle2ColumnBinding, listingHandle.getFooter(), TABLE_LEVEL);

		return dataHandle2ColumnBinding;
	}

	private void resolveSlot(ListingHandle listingHandle,
			List<String> unresolvedBindings,
			Map<DataItem, String> dataHandle2ColumnBinding, SlotHandle slot,
			int groupLevel) {
		List slotContents = slot.getContents();
		// The query is looked up again for every slot; with none, the slot is left unresolved.
		IDataQueryDefinition[] queries = this.report
				.getQueryByReportHandle(listingHandle);
		IBaseQueryDefinition query = null;
		if (queries == null) {
			return;
		}

		if (queries.length == 0) {
			return;
		}
		query = (IBaseQueryDefinition) queries[0];

		List items;
		if (listingHandle instanceof TableHandle) {
			List<RowHandle> rows = slotContents;

			for (RowHandle row : rows) {

				List<CellHandle> cells = row.getCells().getContents();

				// A row's hide rule applies to every cell in that row and is passed down as
				// isHidden.
				boolean isHidden = hasHiddenRule(row);

				for (CellHandle cell : cells) {

					items = cell.getContent().getContents();

					resolve(unresolvedBindings, dataHandle2ColumnBinding,
							items, groupLevel, query, isHidden);

					// Scanning stops as soon as every binding is matched.
					if (unresolvedBindings.isEmpty()) {
						return;
					}
				}

			}

		} else {
			// For lists, the hide rule of the list itself, not of the band, decides isHidden.
			items = slotContents;
			resolve(unresolvedBindings, dataHandle2ColumnBinding, items,
					groupLevel, query, hasHiddenRule(listingHandle));
		}
	}

	private boolean hasHiddenRule(ReportItemHandle item) {
		return hasHiddenRule(item.visibilityRulesIterator());
	}

	private boolean hasHiddenRule(RowHandle row) {
		return hasHiddenRule(row.visibilityRulesIterator());
	}

	/**
	 * A null iterator counts as no rule. A rule hides the item when its format is "all" or the
	 * current output format, ignoring case; a rule with format "XLSX" hides when isXls is false.
	 */
	private boolean hasHiddenRule(Iterator<HideRuleHandle> iterator) {
		if (iterator == null)
			return false;

		String format = isXls ? "xls" : "xlsx";

		while (iterator.hasNext()) {
			HideRuleHandle rule = iterator.next();

			String hideFormat = rule.getFormat();

			if ("all".equalsIgnoreCase(hideFormat)
					|| format.equalsIgnoreCase(hideFormat)) {
				return true;
			}
		}

		return false;
	}

	private void resolve(List<String> unresolvedBindings,
			Map<DataItem, String> dataHandle2ColumnBinding,
			List<ReportItemHandle> items, int groupLevelOfPosition,
			IBaseQueryDefinition query, boolean isHidden) {
		for (ReportItemHandle item : items) {
			if (!(item instanceof DataItemHandle)) {
				continue;
			}

			DataItemHandle data = (DataItemHandle) item;

			DataItemDesign design = (DataItemDesign) this.report
					.findDesign(data);

			// Data items whose design has a map are never bound to a column.
			if (null != design.getMap()) {
				continue;
			}

			String bindingColumn = data.getResultSetColumn();

			Iterator<String> iterator = unresolvedBindings.iterator();
			while (iterator.hasNext()) {
				String binding = iterator.next();
				// Names compare ignoring case; the map stores the item's own spelling,
				// bindingColumn, not the binding name.
				if (binding != null && binding.equalsIgnoreCase(bindingColumn)) {
					boolean complete = false;
					// A DataException while checking completeness leaves the item marked
					// incomplete.
					try {
						complete = isComplete(design, groupLevelOfPosition,
								query, isHidden);
					} catch (DataException ignored) {
					}
					// DataItem does not override equals or hashCode, so each entry is keyed by
					// object identity.
					dataHandle2ColumnBinding.put(
							new DataItem(data, complete),
							bindingColumn);

					iterator.remove();
				}
			}

			if (unresolvedBindings.isEmpty())
				break;
		}
	}

	/**
	 * Collects names in formula order, keeping duplicates; formulas that report null names add
	 * nothing.
	 */
	private List<String> getReferencedBindings(List<Formula> formulas) {
		List<String> referencedBindings = new ArrayList<String>();

		for (Formula formula : formulas) {
			String[] bindings = formula.getColumnBindingNames();

			if (bindings != null) {
				for (String binding : bindings) {
					referencedBindings.add(binding);
				}
			}
		}

		return referencedBindings;
	}

	/**
	 * Returns the parser's own map, not a copy, so callers see and can change its state.
	 */
	public Map<ReportElementHandle, ItemInfo> getDataMappingInfos() {
		return this.dataMappingInfos;
	}

	/**
	 * Levels are 1-based: a group at index i gives i+1, so aggregateOn "g2" with groups [g1, g2]
	 * gives 2. With no aggregateOn, no function gives 0, a running aggregate gives 0 and any other
	 * function gives -1. The result is also -1 when the function lookup throws or no group has the
	 * name.
	 */
	private int getGroupLevel(ListingHandle listingHandle, String aggregateOn,
			String function) {
		if (aggregateOn == null) {
			if (function == null) {
				return 0;
			}
			try {
				AggregationManager manager = AggregationManager.getInstance();

				IAggrFunction aggregation = manager.getAggregation(function);

				return aggregation.getType() == IAggrFunction.RUNNING_AGGR ? 0 : -1;
			} catch (DataException e) {
				logger.log(Level.WARNING, e.getLocalizedMessage(), e);
			}

			return -1;
		}

		List<GroupHandle> groups = listingHandle.getGroups().getContents();

		for (int i = 0; i < groups.size(); i++) {
			GroupHandle group = groups.get(i);

			if (aggregateOn.equals(group.getName())) {
				return i + 1;
			}
		}

		return -1;
	}

	/**
	 * Pairs a data item handle with the completeness flag isComplete computed when the item was
	 * matched to a binding.
	 */
	public static class DataItem {
		private DataItemHandle handle;
		private boolean isComplete;

		public DataItem(DataItemHandle handle, boolean isComplete) {
			this.handle = handle;
			this.isComplete = isComplete;
		}

		public DataItemHandle getHandle() {
			return this.handle;
		}

		public boolean isComplete() {
			return this.isComplete;
		}
	}

	/**
	 * A hidden row makes the item incomplete; otherwise the item's own hide rule decides
	 * visibility, and a detail-band item needs only to be visible.
	 */
	private boolean isComplete(DataItemDesign design, int groupLevel,
			IBaseQueryDefinition query, boolean isHidden) throws DataException {
		if (isHidden) {
			return false;
		}

		boolean visible = !hasHiddenRule((ReportItemHandle) design.getHandle());

		if (groupLevel == DETAIL_LEVEL) {
			return visible;
		}

		String column = design.getBindingColumn();

		// The binding is found by the design's binding column; an item whose column has no binding
		// in the query needs only to be visible.
		IBinding binding = (IBinding) query.getBindings().get(column);

		if (binding == null) {
			return visible;
		}

		String aggrFuncName = binding.getAggrFunction();

		// MAX and MIN on a string binding skip the dynamic range check; every other aggregate
		// function is checked.
		if (aggrFuncName != null
				&& ((!aggrFuncName.equals("MAX")
						&& !aggrFuncName.equals("MIN")) || binding
								.getDataType() != DataType.STRING_TYPE)) {
			// A DataException from this lookup propagates to resolve, which then marks the item
			// incomplete.
			IAggrFunction af = AggregationManager.getInstance().getAggregation(
					aggrFuncName);
			try {
				// Errors from isDynamicCellRange are swallowed and the check counts as passed.
				if (af != null && Utils.isDynamicCellRange(af)) {
					return false;
				}
			} catch (BirtException ignored) {
			}

		}

		String dependentGroupName = null;
		// A binding with no aggregate-on groups needs only to be visible; with several, only the
		// first is considered.
		if (binding.getAggregatOns() == null
				|| binding.getAggregatOns().size() <= 0) {
			return visible;
		}
		dependentGroupName = (String) binding.getAggregatOns().get(0);

		int dependentGroupLevel = getGroupLevel(query.getGroups(),
				dependentGroupName);

		if (dependentGroupLevel < -1) {
			logger.warning("Inexistent group:\"" + dependentGroupName + "\"");
		}

		// In the header of group 0 (groupLevel 0), a binding aggregated on the group at index 1
		// gives 1 <= 0, so it is incomplete; in group 1's bands it gives true. An unknown group
		// yields -2, which is at or below every slot level.
		return dependentGroupLevel <= groupLevel && visible;
	}

	/**
	 * Returns the 0-based index of the first group whose name equals groupName exactly, including
	 * case. A null name gives -1, and a null list or no match gives -2.
	 */
	private int getGroupLevel(List<IGroupDefinition> groups, String groupName) {
		if (groupName == null) {
			return -1;
		}
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				IGroupDefinition group = groups.get(i);
				if (group.getName().equals(groupName)) {
					return i;
				}
			}
		}
		return -2;
	}
}
