package com.obvivio.birt.report.engine.emitter.xls.model;

import java.util.List;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignVisitor;
import org.eclipse.birt.report.model.api.metadata.IElementDefn;
import org.eclipse.birt.report.model.api.metadata.IElementPropertyDefn;

/**
 * Walks a report design depth first, in design order, and hands every element to a design
 * visitor, which by itself only dispatches the one element it is given. Every slot (body,
 * master pages, table bands, groups, rows, cells, ...) and every element-valued property (the
 * views of a multi-view item such as a chart shown in place of a table, the parts and cells of
 * a crosstab) is entered.
 */
public class ReportDesignVisitor
{

	private DesignVisitor delegate;

	public ReportDesignVisitor( DesignVisitor delegate )
	{
		this.delegate = delegate;
	}

	public void apply( DesignElementHandle element )
	{
		// Pre-order: the element is applied before anything it contains.
		delegate.apply( element );
		IElementDefn defn = element.getDefn( );
		for ( int i = 0; i < defn.getSlotCount( ); i++ )
		{
			// All slot contents are walked before the contents of any element-valued property.
			applyAll( element.getSlot( i ).getContents( ) );
		}
		for ( IElementPropertyDefn property : defn.getContents( ) )
		{
			applyAll( element.getContents( property.getName( ) ) );
		}
	}

	private void applyAll( List<?> elements )
	{
		for ( Object element : elements )
		{
			// Each entry must be a DesignElementHandle; any other object throws
			// ClassCastException.
			apply( (DesignElementHandle) element );
		}
	}
}
