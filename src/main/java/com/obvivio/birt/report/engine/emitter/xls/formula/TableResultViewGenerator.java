/*
 * Builds the result set view for a table's bound columns while the table is laid out into the
 * sheet, and tags data cells with formula metadata along the way. Band and group callbacks track
 * the current row id and the first and last row of each group. visitData records the sheet
 * position of each data item under its column, or marks the cell as a reference or a formula.
 * addTable and endTable collect the mapping infos of the tables seen. finish, called directly or
 * lazily from getResultSetView, then keeps the layout-derived view or has DataSheetIO build one
 * that also covers columns and bindings the layout cannot supply.
 */
package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetViewUtil;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.LayoutSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.dte.aggr.PreparedAggr;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.engine.emitter.xls.emitter.FormulaInfo;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsData;
import com.obvivio.birt.report.engine.emitter.xls.util.ContentUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.DataSheetIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.report.engine.api.DataID;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.content.IBandContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IGroupContent;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.layout.AxisProcessor;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;
import org.eclipse.birt.report.engine.ir.DataItemDesign;

/**
 * Callbacks must come in layout order (startGroup, startBand, visitData, endBand, endGroup),
 * because row ids and group ranges are taken from whatever band was seen last.
 */
public class TableResultViewGenerator implements IResultViewGenerator
{
    private static Logger logger = Logger
            .getLogger( TableResultViewGenerator.class.getName( ) );
    /**
     * Mapping infos of tables already handled; the current one joins only through addTable,
     * addMappingInfo or endTable. The same list object is passed to the layout view in the
     * constructor.
     */
    private List<TableDataMappingInfo> mappingInfos;
    /**
     * Table being laid out; visitData reads column bindings and formulas only from this one.
     */
    private TableDataMappingInfo currentMappingInfo;
    private LayoutSheetResultSetView tableResultSetView;
    private ResultSetView resultSetView;
    /**
     * Row id of the latest band that carried a data ID; stays -1 until such a band arrives and is
     * stamped into every FormulaInfo created.
     */
    private long rowId = -1;
    /**
     * Open groups with the outermost at the bottom; each waits for its first band to learn its
     * start row.
     */
    private Stack<Group> groups = new Stack<Group>( );
    private IContent content;
    /**
     * Zero-based level of the innermost open group; starts at 0 and becomes -1 once the outermost
     * group ends.
     */
    private int groupLevel;
    private int bandType;
    private Set<String> requiredColumns;
    private XlsContext context;
    /**
     * Set once DataSheetIO has built a view, after which finish does nothing and the earlier view
     * is kept.
     */
    private boolean isUnresolvedColumnsOutput = false;
    // Columns have been resolved
    private Set<String> resolvedColumns;
    private InstanceID currentItemId;
    /**
     * Formulas not owned by any mapping info, yet scanned for bindings and introduced columns just
     * like the mapping infos' formulas.
     */
    private List<Formula> sharedFormulas = new ArrayList<Formula>( );

    public TableResultViewGenerator( TableDataMappingInfo mappingInfo,
            IContent content, String resultSetName, XlsContext context )
    {
        mappingInfos = new ArrayList<TableDataMappingInfo>( );
        currentMappingInfo = mappingInfo;
        this.content = content;
        tableResultSetView = new LayoutSheetResultSetView( context,
                resultSetName, mappingInfos );
        requiredColumns = new HashSet<String>( );
        this.context = context;
        this.resolvedColumns = new HashSet<String>( );
    }

    /**
     * Only data items created from a DataItemDesign are handled; others, and items with neither a
     * column binding nor a formula, leave the cell untouched.
     */
    public void visitData( IDataContent dataContent, Data data, Page page,
            AxisProcessor axis )
    {
        Object generateBy = dataContent.getGenerateBy( );
        if ( !( generateBy instanceof DataItemDesign ) )
        {
            return;
        }
        DataItemDesign design = (DataItemDesign) generateBy;
        String resultSetColumn = currentMappingInfo.getColumnBinding( design
                .getHandle( ) );
        if ( resultSetColumn != null )
        {
            // A column already placed by an earlier table is not placed again; the cell becomes a
            // reference to it instead.
            if ( this.isResolved( resultSetColumn ) )
            {
                createFormulaInfo( data, XlsData.ELEMENT_TYPE_REFERENCE )
                        .setColumn( resultSetColumn );
            }
            else
            {
                Formula formula = getFormulaByName( resultSetColumn );
                // A formula with group level below zero aggregates the whole table and so has a
                // single value.
                boolean isTableLevelAggregation = formula != null
                        && formula.getGroupLevel( ) < 0;
                Range range = this.tableResultSetView
                        .getRange( resultSetColumn );
                boolean isFirstRow = range == null || range.isEmpty( );
                // For a table-level aggregation only the first occurrence is recorded: with range
                // empty it appends, and a later repeat finds a non-empty range and is skipped. Any
                // other column appends a row on every visit.
                if ( !isTableLevelAggregation || isFirstRow )
                {
                    tableResultSetView.appendRow( resultSetColumn, rowId, page,
                            data.getStartX( ), data.getRowIndex( ) - 1, axis );
                }
            }
        }
        // The first formula whose aggregation data is this item's design handle turns the cell
        // into a formula cell.
        for ( Formula formula : currentMappingInfo.getFormulas( ) )
        {
            if ( design.getHandle( ) == formula.getAggregationData( ) )
            {
                createFormulaInfo( data, XlsData.ELEMENT_TYPE_FORMULA )
                        .setFormula( formula );
                return;
            }
        }
    }

    /**
     * Linear search by name in the current mapping info only; returns null when nothing matches.
     */
    private Formula getFormulaByName( String name )
    {
        for ( Formula f : currentMappingInfo.getFormulas( ) )
        {
            if ( name.equals( f.getName( ) ) )
            {
                return f;
            }
        }
        return null;
    }

    /**
     * The Data must really be an XlsData or the cast fails; the new FormulaInfo captures the
     * current row id and a back-reference to this generator.
     */
    private FormulaInfo createFormulaInfo( Data data, int elementType )
    {
        XlsData xlsData = (XlsData) data;
        xlsData.setElementType( elementType );
        FormulaInfo formulaInfo = new FormulaInfo( );
        xlsData.setExtensionData( formulaInfo );
        formulaInfo.setRowId( rowId );
        formulaInfo.setResultViewGenerator( this );
        return formulaInfo;
    }

    /**
     * Bands without an instance ID or data ID leave rowId and bandType unchanged.
     */
    public void startBand( IBandContent band )
    {
        InstanceID instanceId = band.getInstanceID( );
        if ( instanceId == null )
        {
            return;
        }
        DataID dataId = instanceId.getDataID( );
        if ( dataId == null )
        {
            return;
        }
        bandType = band.getBandType( );
        rowId = dataId.getRowID( );
        // Walks from the innermost group outward and stops at the first one that already has a
        // start row. Example: outer and inner groups open, first band row 5 sets both to 5; a new
        // inner group's first band row 9 sets only it, since the outer one has started.
        for ( int i = groups.size( ) - 1; i >= 0; i-- )
        {
            Group g = groups.get( i );
            if ( !g.firstRow )
            {
                break;
            }
            g.firstRow = false;
            g.startRow = rowId;
        }
    }

    public void endBand( )
    {
        this.bandType = -1;
    }

    /**
     * The level is taken before the push, so the outermost group is level 0 and a group nested in
     * it is level 1.
     */
    public void startGroup( IGroupContent groupContent )
    {
        groupLevel = groups.size( );
        Group group = new Group( );
        groups.push( group );
    }

    public void endGroup( IGroupContent groupContent )
    {
        Group group = groups.pop( );
        // The end row is the rowId of the last band seen; a group that never saw a band keeps
        // startRow 0. The level passed is the popped group's own level, provided starts and ends
        // nest properly.
        tableResultSetView.addGroupInfo( groupLevel, group.startRow, rowId );
        // Moves to the enclosing group's level, e.g. from 1 to 0, or to -1 after the outermost
        // group.
        groupLevel = groups.size( ) - 1;
    }

    public static class Group
    {
        long startRow;
        boolean firstRow = true;
    }

    public void finish( )
    {
        List<String> unresolvedColumns = getUnresolvedColumns( );
        if ( !isUnresolvedColumnsOutput )
        {
            // This call can append referenced columns to unresolvedColumns, so the emptiness test
            // must come after it.
            Map<String, IPreparedBinding> preparedBindings = getPreparedBindings(
                    this.tableResultSetView, unresolvedColumns );
            if ( unresolvedColumns.isEmpty( ) && preparedBindings.isEmpty( ) )
            {
                // Nothing needs extra data, so the layout-derived view is used as is.
                resultSetView = tableResultSetView;
            }
            else
            {
                try
                {
                    resultSetView = DataSheetIO.getResultView( content,
                            context, unresolvedColumns, tableResultSetView,
                            preparedBindings, true, false );
                    isUnresolvedColumnsOutput = true;
                }
                catch ( Exception e )
                {
                    // On failure the layout-derived view is used, and isUnresolvedColumnsOutput
                    // stays false so a later finish retries.
                    logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
                    resultSetView = tableResultSetView;
                }
            }
        }
    }

    public void setItemId( InstanceID id )
    {
        currentItemId = id;
    }

    public InstanceID getCurrentItemId( )
    {
        return currentItemId;
    }

    /**
     * Fills the map in a fixed order: formula bindings of each mapping info, then shared formulas,
     * then direct bindings for required and then unresolved columns. Direct bindings never replace
     * an existing entry. Any exception stops collection, and the partial map is returned.
     */
    private Map<String, IPreparedBinding> getPreparedBindings(
            ResultSetView view, List<String> unresolvedColumns )
    {
        Map<String, IPreparedBinding> preparedBindings = new HashMap<String, IPreparedBinding>( );
        try
        {
            for ( TableDataMappingInfo mappingInfo : mappingInfos )
            {
                List<Formula> formulas = mappingInfo.getFormulas( );
                addPreparedBindings( view, unresolvedColumns,
                        preparedBindings, formulas );
            }
            addPreparedBindings( view, unresolvedColumns, preparedBindings,
                    sharedFormulas );
            createDirectBindings( view, preparedBindings, requiredColumns );
            createDirectBindings( view, preparedBindings, unresolvedColumns );
        }
        catch ( Exception e )
        {
            this.logger.log( Level.SEVERE, e.getLocalizedMessage( ) );
        }
        return preparedBindings;
    }

    /**
     * A column gets a DirectBinding unless it is already bound, or its range lies in one sheet and
     * its data item is complete.
     */
    private void createDirectBindings( ResultSetView view,
            Map<String, IPreparedBinding> preparedBindings,
            Collection<String> columns ) throws EngineException
    {
        for ( String requiredColumn : columns )
        {
            Range range = view.getRange( requiredColumn );
            if ( preparedBindings.containsKey( requiredColumn )
                    || ( ResultSetViewUtil.isInSingleSheet( range ) && this
                            .isComplete( requiredColumn ) ) )
            {
                continue;
            }
            preparedBindings.put( requiredColumn, new DataSheetIO.DirectBinding(
                    requiredColumn ) );
        }
    }

    // Returns whether the data item bound to the column is complete; columns
    // without a bound data item count as complete.
    public boolean isComplete( String column )
    {
        // The first mapping info in list order that binds the column decides the answer.
        for ( TableDataMappingInfo mappingInfo : mappingInfos )
        {
            Map<ExcelFormulaParser.DataItem, String> dataBindings = mappingInfo
                    .getDataHandleToColumnBinding( );
            Set<Map.Entry<ExcelFormulaParser.DataItem, String>> entries = dataBindings.entrySet( );
            for ( Map.Entry<ExcelFormulaParser.DataItem, String> entry : entries )
            {
                if ( column.equals( entry.getValue( ) ) )
                {
                    return entry.getKey( ).isComplete( );
                }
            }
        }
        return true;
    }

    /**
     * Adds each formula's introduced computed column under its name, overwriting any earlier
     * entry. For aggregations, each referenced binding whose range is not in one sheet gets a
     * DirectBinding and is also appended to unresolvedColumns, which is a list and may receive a
     * name twice.
     */
    private void addPreparedBindings( ResultSetView view,
            List<String> unresolvedColumns,
            Map<String, IPreparedBinding> preparedBindings,
            List<Formula> formulas ) throws BirtException, EngineException
    {
        for ( Formula formula : formulas )
        {
            IPreparedBinding preparedBinding = formula.getPreparedBinding( );
            IPreparedBinding binding = preparedBinding
                    .getIntroducedComputedColumn( );
            if ( binding != null )
            {
                preparedBindings.put( binding.getName( ), binding );
            }
            if ( preparedBinding instanceof PreparedAggr )
            {
                String[] columnNames = preparedBinding
                        .getReferenceBindingNames( );
                for ( String name : columnNames )
                {
                    if ( !ResultSetViewUtil
                            .isInSingleSheet( view.getRange( name ) ) )
                    {
                        preparedBindings.put( name, new DataSheetIO.DirectBinding( name ) );
                        unresolvedColumns.add( name );
                    }
                }
            }
        }
    }

    /**
     * Runs finish lazily on first access; after that the stored view is returned without
     * recomputation.
     */
    public ResultSetView getResultSetView( )
    {
        if ( resultSetView == null )
        {
            finish( );
        }
        return resultSetView;
    }

    public long getRowId( )
    {
        return rowId;
    }

    public int getGroupLevel( )
    {
        return groupLevel;
    }

    public int getBandType( )
    {
        return bandType;
    }

    /**
     * Switching to a different table stores the current mapping info and marks every column placed
     * so far as resolved, so later visits to those columns emit references. Passing the current
     * mapping info again does nothing.
     */
    public void addTable( TableDataMappingInfo mappingInfo )
    {
        if ( mappingInfo == currentMappingInfo )
        {
            return;
        }

        mappingInfos.add( currentMappingInfo );
        currentMappingInfo = mappingInfo;

        if(tableResultSetView !=null)
        {
            for ( String column : tableResultSetView.getColumnNames( ) )
            {
                resolvedColumns.add( column );
            }
        }
    }

    /**
     * Skips a mapping info that is already in the list by equals, so repeated calls register it
     * once.
     */
    public void addMappingInfo( TableDataMappingInfo mappingInfo )
    {
        if ( !mappingInfos.contains( mappingInfo ) )
        {
            mappingInfos.add( mappingInfo );
        }
    }

    /**
     * Registers the current table's mapping info without changing which table is current.
     */
    public void endTable( )
    {
        addMappingInfo( currentMappingInfo );
    }

    public IDataQueryDefinition getQuery( )
    {
        return ContentUtil.getQuery( content );
    }

    public void setGeneratorCondition( IViewGeneratorCondition generatorCondition )
    {
    }

    public void addRequiredColumn( String column )
    {
        requiredColumns.add( column );
    }

    public void addRequiredColumns( Collection<String> columns )
    {
        requiredColumns.addAll( columns );
    }

    /**
     * These formulas feed both the introduced-column scan in getUnresolvedColumns and the binding
     * collection in getPreparedBindings.
     */
    public void addSharedFormulas( Collection<Formula> formulas )
    {
        sharedFormulas.addAll( formulas );
    }

    public IContent getContent( )
    {
        return content;
    }

    /**
     * Must be invoked after all the mapping infos have been determined.
     */
    private List<String> getUnresolvedColumns( )
    {
        // Candidates are required columns, each mapping info's unresolved columns, and every
        // computed column introduced by a formula, shared ones included.
        Set<String> unresolvedColumns = new HashSet<String>( );
        unresolvedColumns.addAll( requiredColumns );
        for ( TableDataMappingInfo mappingInfo : mappingInfos )
        {
            unresolvedColumns.addAll( mappingInfo.getUnresolvedColumns( ) );
            addIntroducedBindings( unresolvedColumns, mappingInfo.getFormulas( ) );
        }
        addIntroducedBindings( unresolvedColumns, sharedFormulas );
        // A candidate is dropped only when the layout view has it, its data item is complete and
        // its range lies within one sheet; every other candidate must come from DataSheetIO.
        Iterator<String> iterator = unresolvedColumns.iterator( );
        while ( iterator.hasNext( ) )
        {
            String column = iterator.next( );
            if ( tableResultSetView.hasColumn( column )
                    && this.isComplete( column )
                    && ResultSetViewUtil.isInSingleSheet( tableResultSetView
                            .getRange( column ) ) )
            {
                iterator.remove( );
            }
        }
        return new ArrayList<String>( unresolvedColumns );
    }

    /**
     * A formula whose introduced column cannot be obtained is logged as a warning and skipped, so
     * the remaining formulas are still scanned.
     */
    private void addIntroducedBindings( Set<String> unresolvedColumns,
            Collection<Formula> formulas )
    {
        for ( Formula formula : formulas )
        {
            IPreparedBinding preparedBinding = formula.getPreparedBinding( );
            try
            {
                IPreparedBinding binding = preparedBinding
                        .getIntroducedComputedColumn( );
                if ( binding != null )
                {
                    unresolvedColumns.add( binding.getName( ) );
                }
            }
            catch ( BirtException e )
            {
                logger.log( Level.WARNING, e.getMessage( ), e );
            }
        }
    }

    /**
     * True only for columns placed before the latest switch of table in addTable.
     */
    private boolean isResolved( String column )
    {
        return this.resolvedColumns.contains( column );
    }
}
