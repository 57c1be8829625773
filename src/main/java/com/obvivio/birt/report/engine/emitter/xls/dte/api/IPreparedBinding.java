/*
 * Contract for a binding that can yield an Excel formula for each row of a result set view, report
 * the binding names it references and expose the binding it came from.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.api;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;

public interface IPreparedBinding {

    IExcelFormula getExcelFormula(ResultSetView rsv, long rowId) throws BirtException;

    String[] getReferenceBindingNames() throws BirtException;

    IPreparedBinding getIntroducedComputedColumn() throws BirtException;

    String getName() throws BirtException;

    IBinding getOriginalBinding() throws BirtException;
}
