/*
 * Writes a report item's table or cube results onto a separate data sheet through the XlsWriter
 * and returns a ResultSetView that records where each column and row ended up. getResultView picks
 * the sheet name and output columns, and getResultSetView saves the writer's current sheet, sends
 * table queries through outputQueryResults and cube queries through outputCubeResults and
 * outputResultSet, then restores that sheet. Column writers decide, column by column, whether a
 * cell gets the raw value or a formula from a prepared binding; aggregation formulas go in a
 * second pass after every row is written. Each sheet has a header at row 0, result row n at sheet
 * row n+1, and a label cell two rows below the last data row.
 */
package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.api.service.navigate.ITableNavigator;
import com.obvivio.birt.data.api.service.navigate.cube.CubeResultsAdapter;
import com.obvivio.birt.data.api.service.navigate.cube.ICubeResults;
import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.CompositeResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.GroupInfo;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.PreparedBindingCreator;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsEspreadsheetWriter;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;

public class DataSheetIO {

	/**
	 * Used to warn about cube aggregation filters and to report failures while building
	 * DirectBinding cell addresses.
	 */
	protected static Logger logger = Logger.getLogger(DataSheetIO.class
			.getName());

	/**
	 * Writes the result set of the content to a data sheet and returns the
	 * view on that sheet.
	 * 
	 * @param content
	 * @param context
	 * @param columns
	 * @return
	 * @throws IOException
	 * @throws BirtException
	 */
	public static ResultSetView getResultView(IContent content,
			XlsContext context, List<String> columns) throws IOException,
			BirtException {
		// Uses no parent view and a fresh prepared-binding map, turns aggregation processing off,
		// and still writes a sheet when the result is empty.
		return getResultView(content, context, columns, null,
				new HashMap<String, IPreparedBinding>(), false, true);
	}

	/**
	 * Writes the result set of the content to a data sheet and returns the
	 * view on that sheet.
	 * 
	 * @param content
	 * @param context
	 * @param columns
	 * @param parent
	 * @param preparedBindings
	 * @param processAggregations
	 * @param outputEmptyResult
	 * @return
	 * @throws IOException
	 * @throws BirtException
	 */
	public static ResultSetView getResultView(IContent content,
			XlsContext context, List<String> columns, ResultSetView parent,
			Map<String, IPreparedBinding> preparedBindings,
			boolean processAggregations, boolean outputEmptyResult)
			throws IOException, BirtException {
		// The index comes from the context, so the sheet name depends on how many data sheets the
		// context has already handed out.
		String sheetName = getSheetName(content, context.nextDataSheetIndex());
		IBaseResultSet resultSet = content.getResultSet();
		// When the caller gives no columns, or an empty list, every binding of the content is
		// written.
		columns = getOutputColumns(content, columns);
		try {
			return getResultSetView(getContentName(content),
					ContentUtil.getQuery(content), resultSet, sheetName,
					context, columns, parent, preparedBindings,
					processAggregations, outputEmptyResult);
		} finally {
			// Closing sits in finally so the result set is released even if writing throws; a null
			// result set has nothing to close.
			if (resultSet != null) {
				resultSet.close();
			}
		}
	}

	/**
	 * Builds the label written under the data, e.g. "Data of Sales(id:12)", or "Data of Report
	 * Item(id:12)" when the content has no name.
	 */
	private static String getContentName(IContent content) {
		String contentName = "Data of ";
		String name = content.getName();
		if (name != null) {
			contentName += name;
		} else {
			contentName += "Report Item";
		}
		contentName += "(id:" + content.getInstanceID().getComponentID() + ")";
		return contentName;
	}

	private static String getSheetName(IContent content, int dataSheetIndex) {
		// For example, index 3 gives "DS3", which is then passed through
		// ExcelUtil.getValidSheetName.
		String sheetName = "DS" + dataSheetIndex;
		return ExcelUtil.getValidSheetName(sheetName);
	}

	private static List<String> getOutputColumns(IContent content,
			List<String> columns) throws BirtException {
		if (columns == null || columns.isEmpty()) {
			columns = ContentUtil.getBindings(content);
		}
		return columns;
	}

	public static ResultSetView getResultSetView(String contentName,
			IDataQueryDefinition query, IBaseResultSet baseResultSet,
			String sheetName, XlsContext context, List<String> columns,
			ResultSetView parent,
			Map<String, IPreparedBinding> preparedBindings,
			boolean processAggregations, boolean outputEmptyResult)
			throws IOException, BirtException {
		// With no result set there is nothing to write: null is returned and the writer's sheet is
		// never saved or changed.
		if (baseResultSet == null)
			return null;

		XlsWriter writer = context.getWriter();
		// Writing the data sheet starts a new sheet on the shared writer, so the caller's sheet is
		// saved here and restored in finally, even when output fails.
		writer.saveSheet();
		try
		{
			ResultSetView resultSetView = null;
			// Table queries use the IQueryResults path; every other query is wrapped by
			// CubeResultsAdapter and written as a fact table.
			if (query instanceof IBaseQueryDefinition) {

				IQueryResults resultSet = (IQueryResults) baseResultSet
						.getQueryResults();
				resultSetView = outputQueryResults(contentName,
						(IBaseQueryDefinition) query, sheetName, context,
						resultSet, columns, parent, processAggregations,
						preparedBindings, outputEmptyResult);
			} else {
				if (query instanceof CubeQueryDefinition) {
					ICubeQueryDefinition cubeQuery = (ICubeQueryDefinition) query;
					List bindingList = cubeQuery.getBindings();
					for (Iterator iter = bindingList.iterator(); iter.hasNext();) {
						IBinding binding = (IBinding) iter.next();
						// Only a warning is logged for a binding that has both aggregate-on levels
						// and a filter; the cube is still written.
						if (!binding.getAggregatOns().isEmpty()
								&& binding.getFilter() != null) {
							logger.log(Level.WARNING, "Aggregation filter on "
									+ binding.getBindingName()
									+ " doesn't support in pivot table");
						}
					}
				}
	
				resultSetView = outputCubeResults(contentName, sheetName,
						context, CubeResultsAdapter.of(baseResultSet
								.getQueryResults(), query), preparedBindings,
						outputEmptyResult);
			}
			return resultSetView;
		}
		finally
		{
			writer.restoreSheet();
		}
	}

	private static ResultSetView outputQueryResults(String contentName,
			IBaseQueryDefinition query, String sheetName, XlsContext context,
			IQueryResults resultSet, List<String> columns,
			ResultSetView parent, boolean processAggregations,
			Map<String, IPreparedBinding> preparedBindings,
			boolean outputEmptyResult) throws IOException, BirtException {
		// The iterator is advanced once here so an empty result can be spotted before any sheet is
		// started.
		IResultIterator iterator = resultSet.getResultIterator();
		boolean hasNext = iterator.next();
		// An empty result with outputEmptyResult false returns null and leaves the workbook
		// untouched.
		if (!hasNext && !outputEmptyResult) {
			return null;
		}
		XlsWriter writer = context.getWriter();
		Map<Integer, GroupInfo> groupInfos = new HashMap<Integer, GroupInfo>();
		writer.startSheet(sheetName, !context.isHideDataSheets());
		DataSheetResultSetView dataSheetView = new DataSheetResultSetView(
				query.getName(), columns, sheetName, writer);
		ResultSetView resultSetView = dataSheetView;
		if (parent != null) {
			// With a parent, the returned view combines the parent's view and this sheet, so
			// bindings can point at columns that live on the parent's sheet.
			resultSetView = new CompositeResultSetView(parent, dataSheetView);
		}

		// LinkedHashMap keeps insertion order, which equals column index order, because each
		// writer takes columnWriters.size() as its index when it is created.
		Map<String, ColumnWriter> columnWriters = new LinkedHashMap<String, ColumnWriter>();
		Map<String, AggregationColumnWriter> aggrColumnWriters = new LinkedHashMap<String, AggregationColumnWriter>();
		addColumnWriters(columnWriters, aggrColumnWriters, query, writer,
				parent, processAggregations, preparedBindings, dataSheetView,
				resultSetView);

		// calculate the final columns, which may differ from the param
		// columns
		Collection<ColumnWriter> writers = columnWriters.values();
		// The final list can drop requested columns the parent already holds and can gain columns
		// that computed bindings reference.
		List<String> finalColumns = new ArrayList<String>(columnWriters.size());
		for (ColumnWriter columnWriter : writers) {
			finalColumns.add(columnWriter.getColumnName());
		}

		// The view must learn the final column order before any formulas are built from it.
		dataSheetView.setColumns(finalColumns);
		outputHeader(writer, finalColumns);
		int rowCount = 0;
		// Each group level keeps its current start row here, with -1 meaning no group has started
		// yet at that level.
		int groupCount = query.getGroups().size();
		List<Integer> startRows = new ArrayList<Integer>();
		for (int i = 0; i < groupCount; i++) {
			startRows.add(-1);
		}
		HashMap<String, ArrayList<Integer>> nullValueMap = new HashMap<String, ArrayList<Integer>>();
		while (hasNext) {
			// Result row n goes to sheet row n+1 because row 0 holds the header, so the row count
			// is set before the row's formulas are built.
			dataSheetView.setRowCount(rowCount + 1);
			writer.startRow();
			// Updates group start rows and closes finished group ranges using this row's starting
			// and ending group levels.
			addGroupInfo(groupInfos, rowCount, startRows, iterator
					.getStartingGroupLevel(), iterator.getEndingGroupLevel());
			for (ColumnWriter columnWriter : writers) {
				// a column whose value is missing is not written; remember
				// the row so no formula is written there later
				Object value = getValue(iterator, columnWriter);
				// A null value is recorded by column name and nothing is written, so the
				// aggregation pass below can leave that cell empty too.
				if(value == null){
					ArrayList<Integer> emptyRows = nullValueMap.get(columnWriter.name);
					if(emptyRows == null){
						emptyRows = new ArrayList<Integer>();
						nullValueMap.put(columnWriter.name, emptyRows);
					}
					emptyRows.add(rowCount);					
					
				}else{
					columnWriter.output(rowCount + 1, rowCount, iterator);
				}
 
			}
			writer.endRow();

			hasNext = iterator.next();
			rowCount++;
		}
		// Group ranges are handed to the view before the aggregation pass, since aggregation
		// formulas are built from this view.
		dataSheetView.setGroupInfos(groupInfos);
		// AggregationColumnWriter does not override output, so the row loop already wrote raw
		// values in these columns; here setFormula is called on the same cells, sheet row i+1.
		for (AggregationColumnWriter columnWriter : aggrColumnWriters.values()) {
				// skip the rows where the column had no value
				ArrayList<Integer> emptyRows = nullValueMap.get(columnWriter.name);
				
				// A row is skipped when its index appears in emptyRows; e.g. emptyRows [2] leaves
				// sheet row 3 of that column without a formula.
				for (int i = 0; i < rowCount; i++) {
					boolean isEmpty = false;
					if(emptyRows != null){
						for(Integer row: emptyRows){
							if(row == i){
								isEmpty = true;
								break;
							}
						}			
					}
					if(!isEmpty){
						columnWriter.outputFormula(i + 1, i);
						
					}
				}
		}
		writer.startRow();
		// With 3 data rows in sheet rows 1 to 3, row 4 stays blank and the label goes in row 5.
		writer.outputData(0, rowCount + 2, SheetData.STRING, contentName);
		writer.endRow();
		writer.endSheet();
		return resultSetView;
	}
  
	/**
	 * A DataException while reading is treated as a missing value, so the row is recorded as empty
	 * for that column instead of stopping the output.
	 */
	private static Object getValue(IResultIterator iterator, ColumnWriter columnWriter) throws BirtException {
		Object value = null;
		try {
			value = iterator.getValue(columnWriter.name);
		} catch (DataException e) {
			// treated as a missing value
		}
		return value;
	}

	private static void addColumnWriters(
			Map<String, ColumnWriter> columnWriters,
			Map<String, AggregationColumnWriter> aggrColumnWriters,
			IBaseQueryDefinition query, XlsWriter writer, ResultSetView parent,
			boolean processAggregations,
			Map<String, IPreparedBinding> preparedBindings,
			DataSheetResultSetView dataSheetView, ResultSetView resultSetView)
			throws BirtException {
		// Columns are visited in the view's order, so that order decides the indexes of the
		// writers that are not added through references.
		for (String column : dataSheetView.getColumnNames()) {
			addColumnWriter(column, parent, resultSetView, columnWriters,
					aggrColumnWriters, processAggregations, preparedBindings,
					query, writer);
		}
	}

	/**
	 * Adds at most one writer per column name, placing it at the next free index and choosing the
	 * writer type from the column's prepared binding.
	 */
	private static void addColumnWriter(String column, ResultSetView parent,
			ResultSetView view, Map<String, ColumnWriter> columnWriters,
			Map<String, AggregationColumnWriter> aggrColumnWriters,
			boolean processAggregations,
			Map<String, IPreparedBinding> preparedBindings,
			IBaseQueryDefinition query, XlsWriter writer) throws BirtException {
		// A column the parent view already has is skipped unless it has a prepared binding, so the
		// child sheet does not repeat parent data.
		if (parent != null && parent.hasColumn(column)
				&& !preparedBindings.containsKey(column)) {
			return;
		}
		// Duplicate names, including those reached again through references, keep their first
		// writer and index.
		if (columnWriters.containsKey(column)) {
			return;
		}
		IPreparedBinding preparedBinding = null;
		// Prepared bindings are created only when aggregations are processed and are cached in the
		// caller's map; a column cached here skips the parent check above on later calls that use
		// the same map.
		if (processAggregations) {
			if (preparedBindings.containsKey(column)) {
				preparedBinding = preparedBindings.get(column);
			} else {
				preparedBinding = PreparedBindingCreator.create(column, query);
				preparedBindings.put(column, preparedBinding);
			}
		}
		ColumnWriter columnWriter = null;

		boolean isSummary = false;
		if (query instanceof QueryDefinition) {
			QueryDefinition queryDefn = (QueryDefinition) query;
			// In a summary query, aggregation bindings fall through to a plain ColumnWriter and
			// keep their computed values.
			isSummary = queryDefn.isSummaryQuery();
		}
		// A computed column's referenced bindings get writers first, so they take lower indexes
		// and are on the sheet before its formula. E.g. C referencing A and B puts A and B before
		// C.
		if (preparedBinding != null && isComputedColumn(preparedBinding)) {
			// make sure the referenced columns get writers first
			String[] bindings = preparedBinding.getReferenceBindingNames();
			for (String binding : bindings) {
				addColumnWriter(binding, parent, view, columnWriters,
						aggrColumnWriters, processAggregations,
						preparedBindings, query, writer);
			}
			columnWriter = new ComputedColumnWriter(column, columnWriters
					.size(), writer, preparedBinding, view);
		} else if (preparedBinding != null
				&& isAggregationColumn(preparedBinding) && !isSummary) {
			AggregationColumnWriter aggrColumnWriter = new AggregationColumnWriter(
					column, columnWriters.size(), writer, preparedBinding, view);
			// Kept in both maps: the first for the row pass and header, the second for the formula
			// pass after all rows.
			aggrColumnWriters.put(column, aggrColumnWriter);
			columnWriter = aggrColumnWriter;
		} else {
			columnWriter = new ColumnWriter(column, columnWriters.size(),
					writer);
		}
		columnWriters.put(column, columnWriter);
	}

	/**
	 * Writes the raw value during the row pass and later writes the binding's formula over the
	 * same cell.
	 */
	private static class AggregationColumnWriter extends ColumnWriter {

		private IPreparedBinding preparedBinding;

		private ResultSetView view;

		public AggregationColumnWriter(String name, int columnIndex,
				XlsWriter writer, IPreparedBinding preparedBinding,
				ResultSetView view) {
			super(name, columnIndex, writer);
			this.preparedBinding = preparedBinding;
			this.view = view;
		}

		public void outputFormula(int row, int resultSetRow)
				throws BirtException {
			writeFormula(row, column, resultSetRow, preparedBinding, writer,
					view);
		}

	}

	/**
	 * Nothing is written when the binding gives no formula or no text, so any value already in the
	 * cell stays.
	 */
	public static void writeFormula(int row, int column, int resultSetRow,
			IPreparedBinding binding, XlsWriter writer, ResultSetView view)
			throws BirtException {
		IExcelFormula formula = binding.getExcelFormula(view, resultSetRow);
		if (formula != null) {
			String formulaText = formula.getFormulaText();
			if (formulaText != null) {
				writer.setFormula(row, column, formulaText);
			}
		}
	}

	/**
	 * A binding counts as computed when it has no original binding or its original binding has no
	 * aggregation function.
	 */
	private static boolean isComputedColumn(IPreparedBinding preparedBinding)
			throws DataException, BirtException {
		if (preparedBinding == null) {
			return false;
		}
		IBinding binding = preparedBinding.getOriginalBinding();
		return binding == null || binding.getAggrFunction() == null;
	}

	private static boolean isAggregationColumn(IPreparedBinding preparedBinding)
			throws DataException, BirtException {
		if (preparedBinding == null) {
			return false;
		}
		IBinding binding = preparedBinding.getOriginalBinding();
		return binding.getAggrFunction() != null;
	}

	/**
	 * Null values are skipped and leave the cell empty; every other value gets the cell type that
	 * ExcelUtil.getType picks for it.
	 */
	private static void outputData(IExcelWriter writer, int column, int row,
			Object value) {
		if (value != null) {
			writer.outputData(column, row, ExcelUtil.getType(value), value);
		}
	}

	/**
	 * Group levels run from 1 to startRows.size(), stored at index level-1; level 0 stands for the
	 * whole result and is never stored.
	 */
	private static void addGroupInfo(Map<Integer, GroupInfo> groupInfos,
			int rowCount, List<Integer> startRows, int startingGroupLevel,
			int endingGroupLevel) {
		int groupCount = startRows.size();
		// Every group from the starting level inward begins at this row. E.g. with 2 groups and
		// starting level 0 or 1, both start rows become this row.
		if (startingGroupLevel <= groupCount) {
			for (int i = startingGroupLevel; i <= groupCount; i++) {
				if (i > 0) {
					startRows.set(i - 1, rowCount);
				}
			}
		}
		// Every group from index endingGroupLevel-1 inward ends at this row. E.g. with 2 groups,
		// ending level 2 closes index 1 only and adds the range from its start row to this row.
		if (endingGroupLevel <= groupCount) {
			for (int groupLevel = endingGroupLevel - 1; groupLevel < groupCount; groupLevel++) {
				if (groupLevel >= 0) {
					int startingRowIndex = startRows.get(groupLevel);
					GroupInfo groupInfo = null;
					if (groupInfos.containsKey(groupLevel)) {
						groupInfo = groupInfos.get(groupLevel);
					} else {
						groupInfo = new GroupInfo(groupLevel);
						groupInfos.put(groupLevel, groupInfo);
					}
					groupInfo.addRange(startingRowIndex, rowCount);
				}
			}
		}
	}

	/**
	 * Writes the fact table of the cube results, followed by the prepared
	 * binding columns, to a data sheet.
	 * 
	 * @param contentName
	 * @param sheetName
	 * @param context
	 * @param cubeResults
	 * @param preparedBindings
	 * @param outputEmptyResult
	 * @throws IOException
	 * @throws BirtException
	 */
	private static ResultSetView outputCubeResults(String contentName,
			String sheetName, XlsContext context, ICubeResults cubeResults,
			Map<String, IPreparedBinding> preparedBindings,
			boolean outputEmptyResult) throws BirtException, IOException {
		XlsWriter writer = context.getWriter();
		// Fact table columns come first and prepared binding names follow, which matches the
		// writer order in outputResultSet.
		List<String> columns = new ArrayList<String>();
		ITableNavigator factTable = cubeResults.getFactTable();
		ITableMetadata metadata = factTable.getMeta();
		int columnCount = metadata.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			columns.add(metadata.getColumnName(i));
		}
		for (IPreparedBinding binding : preparedBindings.values()) {
			columns.add(binding.getName());
		}
		try {
			return outputResultSet(contentName, cubeResults.getName(),
					factTable, sheetName, writer, columns, preparedBindings
							.values(), outputEmptyResult, context);
		} finally {
			// The fact table is closed in finally, whether or not writing succeeds.
			factTable.close();
		}
	}

	private static void outputHeader(IExcelWriter writer, List<String> columns) {
		writer.startRow();
		for (int i = 0; i < columns.size(); i++) {
			outputData(writer, i, 0, columns.get(i));
		}
		writer.endRow();
	}

	/**
	 * The cube path creates no parent composite, so the returned view is this data sheet alone.
	 */
	private static ResultSetView outputResultSet(String contentName,
			String queryName, ITableNavigator navigator, String sheetName,
			XlsWriter writer, List<String> columns,
			Collection<IPreparedBinding> preparedBindings,
			boolean outputEmptyResult, XlsContext context) throws BirtException,
			IOException {
		boolean hasNext = navigator.next();
		if (!hasNext && !outputEmptyResult) {
			return null;
		}
		int rowCount = 0;
		writer.startSheet(sheetName, !context.isHideDataSheets());
		outputHeader(writer, columns);
		ITableMetadata metadata = navigator.getMeta();
		int columnCount = metadata.getColumnCount();
		DataSheetResultSetView dataSheetView = new DataSheetResultSetView(
				queryName, columns, sheetName, writer);
		List<ColumnWriter> columnWriters = new ArrayList<ColumnWriter>();
		int columnIndex = 0;
		// Fact columns keep their metadata order and take indexes 0 to columnCount-1.
		for (int i = 0; i < columnCount; i++) {
			String columnName = metadata.getColumnName(i);
			ColumnWriter columnWriter = new ColumnWriter(columnName,
					columnIndex++, writer);
			columnWriters.add(columnWriter);
		}
		for (IPreparedBinding preparedBinding : preparedBindings) {
			// Every prepared binding on this path must be a MergedDateBinding, because the
			// constructor casts it.
			MergedDateColumnWriter columnWriter = new MergedDateColumnWriter(
					columnIndex++, writer, preparedBinding, dataSheetView);
			columnWriters.add(columnWriter);
		}
		while (hasNext) {
			dataSheetView.setRowCount(rowCount + 1);
			writer.startRow(-1.0);
			for (ColumnWriter columnWriter : columnWriters) {
				// Navigator row n is written to sheet row n+1, below the header.
				columnWriter.output(rowCount + 1, rowCount, navigator);
			}
			writer.endRow();
			hasNext = navigator.next();
			rowCount++;
		}
		writer.startRow();
		writer.outputData(0, rowCount + 2, SheetData.STRING, contentName);
		writer.endRow();
		writer.endSheet();
		return dataSheetView;
	}

	/**
	 * Writes one column's raw value to a fixed sheet column; the resultSetRow argument is not used
	 * by this base class.
	 */
	private static class ColumnWriter {

		/**
		 * Zero-based sheet column index.
		 */
		protected int column;

		protected String name;

		protected XlsWriter writer;

		public ColumnWriter(String name, int columnIndex, XlsWriter writer) {
			this.column = columnIndex;
			this.name = name;
			this.writer = writer;
		}

		public void output(int row, int resultSetRow, IResultIterator iterator)
				throws BirtException {
			Object value = iterator.getValue(this.name);
			outputData(writer, column, row, value);
		}

		public void output(int row, int resultSetRow, ITableNavigator navigator)
				throws BirtException {
			Object value = navigator.getValue(this.name);
			outputData(writer, column, row, value);
		}

		public String getColumnName() {
			return name;
		}

	}

	private static class ComputedColumnWriter extends ColumnWriter {

		private IPreparedBinding preparedBinding;

		private ResultSetView view;

		public ComputedColumnWriter(String name, int columnIndex,
				XlsWriter writer, IPreparedBinding preparedBinding,
				ResultSetView view) {
			super(name, columnIndex, writer);
			this.preparedBinding = preparedBinding;
			this.view = view;
		}

		/**
		 * A formula written by the binding takes the place of the raw value; the value is read
		 * only when no formula text is given.
		 */
		public void output(int row, int resultSetRow, IResultIterator iterator)
				throws BirtException {
			boolean hasFormula = outputFormula(row, resultSetRow);
			if (!hasFormula) {
				super.output(row, resultSetRow, iterator);
			}
		}

		public void output(int row, int resultSetRow, ITableNavigator navigator)
				throws BirtException {
			boolean hasFormula = outputFormula(row, resultSetRow);
			if (!hasFormula) {
				super.output(row, resultSetRow, navigator);
			}
			// A date format is applied to the cell whether a formula or a raw value was written.
			writer.setDateFormat(row, column, 0, 0, "M/d/yy h:mm:ss");
		}

		/**
		 * Returns true only when formula text was actually written to the cell.
		 */
		public boolean outputFormula(int row, int resultSetRow)
				throws BirtException {
			IExcelFormula formula = preparedBinding.getExcelFormula(view,
					resultSetRow);
			if (formula != null) {
				String formulaText = formula.getFormulaText();
				if (formulaText != null) {
					writer.setFormula(row, column, formulaText);
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Writes a merged date value for cube output, with no column name of its own.
	 */
	public static class MergedDateColumnWriter extends ComputedColumnWriter {
		private MergedDateBinding mergedDateBinding = null;

		public MergedDateColumnWriter(int columnIndex, XlsWriter writer,
				IPreparedBinding preparedBinding, ResultSetView view) {
			super(null, columnIndex, writer, preparedBinding, view);
			assert preparedBinding instanceof MergedDateBinding;
			mergedDateBinding = (MergedDateBinding) preparedBinding;
		}

		/**
		 * used for olap query
		 */
		public void output(int row, int resultSetRow, ITableNavigator navigator)
				throws BirtException {
			// The value comes from the binding rather than from a named navigator column, since
			// this writer has no name.
			outputData(writer, column, row, mergedDateBinding
					.getValue(navigator));
			// For an XlsEspreadsheetWriter, the binding's formula is also written onto the cell
			// that was just filled.
			if (writer instanceof XlsEspreadsheetWriter) {
				outputFormula(row, resultSetRow);
			}
		}
	}

	/**
	 * Makes a binding whose formula is the address of the same row's cell for this column in the
	 * first view of a CompositeResultSetView.
	 */
	public static class DirectBinding implements IPreparedBinding {

		private String column;

		public DirectBinding(String column) {
			this.column = column;
		}

		public IExcelFormula getExcelFormula(ResultSetView view, final long rowId)
				throws BirtException {
			// The view passed in must be a CompositeResultSetView; its first view is the one the
			// formula points at.
			CompositeResultSetView compositeView = (CompositeResultSetView) view;
			final ResultSetView originalView = compositeView.getViews()[0];
			return new IExcelFormula() {
				public boolean isArrayFormula() {
					return false;
				}

				// The address is looked up only when the text is asked for; an EngineException is
				// logged, and a missing or empty range gives null, so no formula is written.
				public String getFormulaText() {
					Range range = null;
					try {
						range = originalView.getRange(rowId, rowId,
								column);
					} catch (EngineException e) {
						logger.log(Level.SEVERE, e.getLocalizedMessage());
					}
					if (range != null && !range.isEmpty()) {
						return range.getAddress();
					}
					return null;
				}
			};

		}

		public IPreparedBinding getIntroducedComputedColumn()
				throws BirtException {
			return null;
		}

		public String getName() throws BirtException {
			return column;
		}

		/**
		 * Having no original binding makes isComputedColumn treat this binding as computed, and it
		 * references no other bindings.
		 */
		public IBinding getOriginalBinding() throws BirtException {
			return null;
		}

		public String[] getReferenceBindingNames() throws BirtException {
			return new String[] {};
		}

	}

}
