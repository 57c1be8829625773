/* Replacement, written for this project, of the outside report model API: TimeDimensionHandle (type only; the emitter only tests dimensions with instanceof). */
package com.obvivio.birt.report.model.api;

/**
 * Marks a cube dimension handle as a time dimension. An interface, so that
 * <code>instanceof</code> tests on a BIRT DimensionHandle compile.
 */
public interface TimeDimensionHandle
{
}
