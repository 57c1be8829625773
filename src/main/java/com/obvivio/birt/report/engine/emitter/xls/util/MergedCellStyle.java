package com.obvivio.birt.report.engine.emitter.xls.util;

import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.css.dom.AbstractStyle;
import org.w3c.dom.css.CSSValue;

public class MergedCellStyle extends AbstractStyle {

	/**
	 * Holds one slot per style property index 0 through 60. Every loop below uses the same bound.
	 */
	private CSSValue[] values = new CSSValue[NUMBER_OF_STYLE];
	/**
	 * Starts from the cell's computed values, then overlays the data item's values when both data
	 * styles are present.
	 */
	MergedCellStyle(AbstractStyle cellComputedStyle, IStyle dataStyle, IStyle dataComputedStyle) {
		super(cellComputedStyle.getCSSEngine());
		initValues(cellComputedStyle);
		if (dataStyle != null && dataComputedStyle != null) {
			mergeStyle(dataStyle, dataComputedStyle);
		}
	}

	/**
	 * Overrides the cell's values with those set on the data style. Border
	 * properties are only taken when the data's border style of that side is
	 * set and not none.
	 */
	private void mergeStyle(IStyle dataStyle, IStyle dataComputedStyle) {
		//is border none will be reflected in the border style, not the border color
		//thus only process the border style
		for(int i = 0; i < NUMBER_OF_STYLE; i++) {
			// Each index in a case group is copied only if the data style sets the border style
			// index named in that call.
			switch(i) {
			case STYLE_BORDER_RIGHT_WIDTH :
			case STYLE_BORDER_RIGHT_COLOR :
			case STYLE_BORDER_RIGHT_STYLE :
				processBorderStyle(dataStyle,
						STYLE_BORDER_RIGHT_STYLE, dataComputedStyle, i);
				break;
			case STYLE_BORDER_BOTTOM_WIDTH :
			case STYLE_BORDER_BOTTOM_COLOR :
			case STYLE_BORDER_BOTTOM_STYLE :
				processBorderStyle(dataStyle,
						STYLE_BORDER_BOTTOM_STYLE, dataComputedStyle, i);
				break;
			case STYLE_BORDER_TOP_COLOR :
			case STYLE_BORDER_TOP_WIDTH :
			case STYLE_BORDER_TOP_STYLE :
				processBorderStyle(dataStyle,
						STYLE_BORDER_TOP_STYLE, dataComputedStyle, i);
				break;
			case STYLE_BORDER_LEFT_WIDTH :
			case STYLE_BORDER_LEFT_COLOR :
			case STYLE_BORDER_LEFT_STYLE :
				processBorderStyle(dataStyle,
						STYLE_BORDER_LEFT_STYLE, dataComputedStyle, i);
				break;
			default :
				// Other properties are copied only when set on the data style itself, but the
				// computed value is what gets stored.
				if (dataStyle.getProperty(i) != null) {
					values[i] = dataComputedStyle.getProperty(i);
				}
			}
		}
	}

	private void processBorderStyle(IStyle dataStyle, int borderStyleIndex, IStyle dataComputedStyle, int styleIdx) {
		CSSValue value = dataStyle.getProperty(borderStyleIndex);
		// A missing or NONE border style leaves the cell's value for that slot unchanged.
		if(value != null && !value.equals(NONE_VALUE))
			values[styleIdx] = dataComputedStyle.getProperty(styleIdx);
	}

	private void initValues(IStyle style) {
		for(int i = 0; i < NUMBER_OF_STYLE; i++) {
			values[i] = style.getProperty(i);
		}
	}

	public CSSValue getProperty(int index) {
		return values[index];
	}

	public void setProperty(int index, CSSValue value) {
		values[index] = value;
	}
	
	/**
	 * True only when all 61 slots are null.
	 */
	public boolean isEmpty() {
		for (CSSValue value : values) {
			if (value != null)
				return false;
		}
		return true;
	}
}
