/*
 * Chooses how a named binding of a query definition is prepared for Excel formula output,
 * returning null whenever the binding is not converted.
 */
package com.obvivio.birt.report.engine.emitter.xls.dte.api;

import com.obvivio.birt.report.engine.emitter.xls.dte.Utils;
import com.obvivio.birt.report.engine.emitter.xls.dte.aggr.PreparedAggr;
import com.obvivio.birt.report.engine.emitter.xls.dte.bre.PreparedBreBinding;

import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;

public class PreparedBindingCreator {
	private static Logger logger = Logger
			.getLogger(PreparedBindingCreator.class.getName());

	public static IPreparedBinding create(String bindingName,
			IBaseQueryDefinition qd) throws BirtException {
		assert bindingName != null && qd != null;
		// Bindings are looked up by name in the query definition; a missing name is logged and
		// yields null rather than an exception.
		IBinding b = (IBinding) qd.getBindings().get(bindingName);
		if (b == null) {
			logger.warning("Inexistent binding:\"" + bindingName + "\"");
			return null;
		}
		// Aggregation takes precedence over expression: a binding with an aggregate function goes
		// to PreparedAggr even if it also has an expression.
		if (b.getAggrFunction() != null) {
			if (b.getFilter() == null) {
				return new PreparedAggr(b, qd);
			} else {
				// aggregations with a filter are not converted
				return null;
			}
		} else if (b.getExpression() != null) {
			String breExpressionText = Utils.getBreExpressionText(b
					.getExpression());
			// When Utils.getBreExpressionText yields no text, the binding is left unconverted.
			if (breExpressionText != null) {
				return new PreparedBreBinding(b.getBindingName(),
						breExpressionText, b, qd);
			} else {
				return null;
			}
		} else {
			// unknown IBinding type
			return null;
		}
	}

}
