package com.obvivio.birt.report.engine.emitter.xls.dte.api;

/**
 * Describes one Excel formula produced for a cell, and whether it must be entered as an array
 * formula.
 */
public interface IExcelFormula {
    /**
     * Check if this excel formula is an array formula
     */
    boolean isArrayFormula();
    /**
     * @return the text content of this Excel formula
     */
    String getFormulaText();
}
