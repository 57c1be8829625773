/* Replacement, written for this project, of the expression parser API (com.obvivio.common.breparser): a node of a parsed expression tree. */
package com.obvivio.common.breparser.engine.expr;

/**
 * A node of the tree that BreParser builds. Callers tell the kinds apart with instanceof.
 */
public interface IBreExpression
{
}
