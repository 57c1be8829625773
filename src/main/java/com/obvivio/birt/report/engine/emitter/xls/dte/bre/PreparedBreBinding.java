/*
 * Parses a binding's BRE expression once at construction and converts the tree to Excel formula
 * text on demand through the recursive static generateFormulaText. Binding references become cell
 * references from an ExcelCellPopulator, either backed by the result set view or answering a fixed
 * cell for trial runs. Function calls go to converters from BreFunctionConverterProvider, which
 * call generateFormulaText again for their arguments. A failed conversion is logged and clears
 * transformSupported, after which getExcelFormula stops trying.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.bre;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.dte.ExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IExcelFormula;
import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.common.breparser.api.Util;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.ConstantExpr;
import com.obvivio.common.breparser.engine.expr.ConstantStringExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.OperatorExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesisExpr;
import com.obvivio.common.breparser.engine.expr.RegularBindingExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;

public class PreparedBreBinding implements IPreparedBinding {
	private static Logger logger = Logger
			.getLogger(PreparedBreBinding.class.getName());

	/**
	 * Parsed expression tree, set once in the constructor and read by the conversion and
	 * reference-name methods.
	 */
	private IBreExpression expr;

	private String name;

	private IBinding originalBinding;

	/**
	 * Starts true and is only ever cleared; once false, getExcelFormula returns null without
	 * attempting conversion again.
	 */
	private boolean transformSupported;
	
	private IBaseQueryDefinition qd;

	

	/**
	 * 
	 * @param breExprText
	 *            Valid text describing the expression in the binding. It must
	 *            have been checked to be valid BRE expression by the caller.
	 * @throws BirtException
	 */
	public PreparedBreBinding(String name, String breExprText,
			IBinding originalBinding,IBaseQueryDefinition qd) throws BirtException {
		assert name != null && breExprText != null;
		this.name = name;
		this.originalBinding = originalBinding;
		transformSupported = true;
		this.qd=qd;

		// Parse failures are rethrown as BirtException keeping the parser exception as cause, so a
		// bad expression fails construction.
		try {
			this.expr = BreParser.parse(breExprText);
		} catch (BirtExpressionParseException e) {
			BirtException be = new BirtException(e.getLocalizedMessage());
			be.initCause(e);
			throw be;
		}
	}


	/**
	 * Builds a fresh populator from the view on each call, so one prepared binding can produce
	 * formulas for different rows; null means no formula.
	 */
	public IExcelFormula getExcelFormula(ResultSetView rsv,long rowId) throws BirtException {
		String text = null;
		if (expr != null && transformSupported) {
			try {
				// Data set row references are treated as not convertible: logged here once and
				// then skipped through the cleared flag.
				if(expr instanceof DataSetRowBindingExpr) {
					logger.log(Level.WARNING, "Unable to convert " + expr
							+ " to Excel Formula");
					transformSupported = false;
				}else {
					text = generateFormulaText(expr,ExcelCellPopulator.fromResultSetView(rsv), rowId,qd);
				}
			} catch (UnsupportedTransformationException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				transformSupported = false;
			} catch (BirtExpressionParseException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				transformSupported = false;
			}
		}
		return text == null ? null : new ExcelFormula(text); 	
	}

	/**
	 * Trial conversion with the populator that answers "A1" for every binding at row 0, so it
	 * needs no data; a failure clears transformSupported just as in getExcelFormula.
	 */
	public boolean isFormulaConvertable() {
		String text = null;
		try {
			if (expr instanceof DataSetRowBindingExpr) {
				logger.log(Level.WARNING, "Unable to convert " + expr
						+ " to Excel Formula");
				transformSupported = false;
			} else {
				text = generateFormulaText(expr, ExcelCellPopulator.getDummy(), 0,qd);
			}
		} catch (UnsupportedTransformationException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			transformSupported = false;
		} catch (BirtExpressionParseException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			transformSupported = false;
		}
		// True only when the trial produced text; a null conversion, such as from an empty
		// reference, also counts as not convertible, though without clearing the flag.
		return text != null;
	}
	
	protected static class UnsupportedTransformationException extends
	Exception {

		public UnsupportedTransformationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Recursive converter from one expression node to Excel text: null means no formula can be
	 * produced for this node, while an exception marks a construct that cannot be translated.
	 */
	protected static String generateFormulaText(IBreExpression expr,
			ExcelCellPopulator ecp, long rowId,IBaseQueryDefinition qd) throws UnsupportedTransformationException,
			BirtExpressionParseException {
		if (expr instanceof RegularBindingExpr) {
			RegularBindingExpr rbe = (RegularBindingExpr) expr;
			// The populator decides the cell reference for the binding at this row; a null or
			// empty reference makes the whole node null.
			String text = ecp.populateCell(rbe.getBindingName(), rowId);
			if (text == null || text.length() == 0)
				return null;
			
			if (qd!=null && qd.getBindings() != null && qd.getBindings().get(rbe.getBindingName()) != null) {
				try {
					IBinding binding = (IBinding) qd.getBindings().get(rbe.getBindingName());
					// Date and SQL date bindings are wrapped so a filled cell is shown as text,
					// e.g. B2 becomes IF(ISBLANK(B2),B2,TEXT(B2,"yyyy-mm-dd")); any exception
					// during this lookup keeps the plain reference.
					if (binding.getDataType() == org.eclipse.birt.core.data.DataType.DATE_TYPE || binding.getDataType()==org.eclipse.birt.core.data.DataType.SQL_DATE_TYPE) {
						// the binding is a date/sql_date type
						text = "IF(ISBLANK(" + text + "),"+text+",TEXT(" + text + ",\"yyyy-mm-dd\"))";
					}
				} catch (Exception x) {
					// do nothing
				}
			}
			return text;
		} else if (expr instanceof ConstantExpr) {
			ConstantExpr ce = (ConstantExpr) expr;
			// String constants are quoted with embedded quotes doubled; other constants are copied
			// as written.
			if (expr instanceof ConstantStringExpr) {
				return generateConstantStringFormula(ce.getConstant());
			} else {
				return ce.getConstant();
			}
		} else if (expr instanceof ParenthesisExpr) {
			ParenthesisExpr pe = (ParenthesisExpr) expr;
			IBreExpression quoted = pe.getQuoted();
			String text = generateFormulaText(quoted, ecp, rowId, qd);
			if (text == null || text.length() == 0) {
				return null;
			}
			return '(' + text + ')';
		} else if (expr instanceof OperatorExpr) {
			OperatorExpr oe = (OperatorExpr) expr;
			IBreExpression[] children = oe.getSubExpressions();
			if (children == null || children.length < 1) {
				// Should not reach here if the expression is valid
				assert false;
				throw new UnsupportedTransformationException(
						"Unable to convert " + expr + " to Excel Formula");
			}
			IBreExpression child1 = children[0];
			// Both operands are converted before any check, so an untranslatable construct in
			// either operand throws even when the other is empty.
			String left = generateFormulaText(child1, ecp, rowId, qd);
			String right = null;
			if (children.length >= 2) {
				IBreExpression child2 = children[1];
				right = generateFormulaText(child2, ecp, rowId, qd);
			}
			if (left == null || left.length() == 0) {
				return null;
			}

			// With no right text, whether the operator has one operand or the right operand
			// converted to null, the only result is a percentage of a constant, for example 50
			// with % giving "50%"; otherwise, and for empty right text, the node is null.
			if (right == null) {
				// handling for percent format
				if (child1 instanceof ConstantExpr
						&& "%".equalsIgnoreCase(oe.getOperator())) {
					return left + '%';
				}
				return null;
			} else if (right.length() == 0) {
				return null;
			}

			// AND and OR become Excel functions with each operand parenthesised, so x AND y with
			// references A1 and B1 gives AND((A1),(B1)); every other operator stays infix with
			// both sides parenthesised, so x + y gives (A1)+(B1).
			if ("AND".equalsIgnoreCase(oe.getOperator())
					|| "OR".equalsIgnoreCase(oe.getOperator())) {
				// Operator is AND or OR
				String result = oe.getOperator() + '('
						+ '(' + left
						+ ')';
				if (right != null) {
					result = result + ",(" + right
							+ ')';
				}
				result = result + ')';
				return result;
			} else {
				// Operator is +-*/&etc
				return
				// left
				'(' + left
						+ ')'
						+
						// operator
						oe.getOperator()
						+
						// right
						(right == null ? ""
								: ('(' + right + ')'));
			}

		} else if (expr instanceof FunctionExpr) {
			FunctionExpr fe = (FunctionExpr) expr;
			IBreFunctionConverter converter = BreFunctionConverterProvider
					.getConverter(fe);
			// Function names without a converter raise an exception instead of yielding null, so
			// getExcelFormula marks the binding as not convertible.
			if (converter == null) {
				throw new UnsupportedTransformationException(
						"Unable to convert " + expr + " to Excel Formula");
			} else {
				String text = converter.generateFormulaText(ecp, rowId);
				if (text == null || text.length() == 0)
					return null;
				else
					return text;
			}
		} else {
			throw new UnsupportedTransformationException("Unable to convert "
					+ expr + " to Excel Formula");
		}
	}

	/**
	 * Names of the bindings the expression refers to, as extracted by the parser utility; parse
	 * errors surface as BirtException.
	 */
	public String[] getReferenceBindingNames() throws BirtException {
		if (this.expr == null) {
			return new String[0];
		}
		try {
			return Util.extractBindingNames(expr);
		} catch (BirtExpressionParseException e) {
			BirtException be = new BirtException(e.getLocalizedMessage());
			be.initCause(e);
			throw be;
		}
	}

	public IPreparedBinding getIntroducedComputedColumn() throws BirtException {
		return null;
	}

	public String getName() throws BirtException {
		return this.name;
	}

	public IBinding getOriginalBinding() throws BirtException {
		return this.originalBinding;
	}

	/**
	 * Builds an Excel string literal by doubling each double quote: ab"c becomes "ab""c".
	 */
	private static String generateConstantStringFormula(String constant) {
		StringBuffer sb = new StringBuffer();
		sb.append('"');
		for (char c : constant.toCharArray()) {
			if (c == '"') {
				sb.append(c).append(c);
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
		return sb.toString();
	}
}
