/* Replacement, written for this project, of the com.f1j spreadsheet engine API: a colour given as RGB. */
package com.f1j.paint.color;

import java.awt.Color;

/**
 * An RGB colour. It is a java.awt.Color, so equals compares the RGB values.
 */
public class CustomColor extends Color implements OfficeColor
{
	private static final long serialVersionUID = 1L;

	public CustomColor( Color color )
	{
		super( color.getRGB( ), true );
	}
}
