/*
 * Helps write cells as spreadsheet formulas. getJBookRange converts the emitter's single-area
 * range into a range of the book. getRoundingFormula turns a number and the rounding mode of a
 * NumberFormatValue into a rounding formula string. The supported set holds the six modes that
 * getRoundingFormula translates, and it leaves out HALF_EVEN and UNNECESSARY.
 */
package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.report.engine.emitter.xls.data.impl.Area;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.ListRange;
import com.f1j.ss.Book;
import com.f1j.ss.BookModel;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.report.engine.emitter.excel.NumberFormatValue;

public class FormulaUtil {
    /**
     * Accepts only a ListRange with exactly one area. Start row, start column and end column drop
     * by one and the end row passes as is, so rows 2..5 and columns 1..3 give getRange(1, 0, 5,
     * 2).
     */
    public static Range getJBookRange(BookModel book, com.obvivio.birt.report.engine.emitter.xls.data.Range range) {
        ListRange listRange = (ListRange) range;
        List<Area> areas = listRange.getAreas();
        if (areas.size() == 0)
            throw new IllegalArgumentException("Empty range.");
        if (areas.size() > 1)
            throw new IllegalArgumentException("Not a continous range.");
        Area area = areas.get(0);
        Sheet s = getSheet(book, area.getSheetName());
        assert s != null;
        return s.getRange(area.getStartRow() - 1, area.getStartColumn() - 1, area.getEndRow(), area.getEndColumn() - 1);
    }

    /**
     * Linear search by exact sheet name; a null name or no match returns null.
     */
    private static Sheet getSheet(BookModel bookModel, String name) {
        if (name == null)
            return null;
        Book book = bookModel.getBook();
        for (int i = 0; i < book.getSheetCount(); i++) {
            Sheet s = book.getSheet(i);
            if (name.equals(s.getName()))
                return s;
        }
        return null;
    }

    private static Set<RoundingMode> supportedRoundings = new HashSet<RoundingMode>();

    static {
        supportedRoundings.add(RoundingMode.UP);
        supportedRoundings.add(RoundingMode.DOWN);
        supportedRoundings.add(RoundingMode.HALF_UP);
        supportedRoundings.add(RoundingMode.HALF_DOWN);
        supportedRoundings.add(RoundingMode.FLOOR);
        supportedRoundings.add(RoundingMode.CEILING);
    }

    public static boolean isSupported(RoundingMode mode) {
        return supportedRoundings.contains(mode);
    }

    /**
     * Returns null for any object that is not a Number; n is the number of fraction digits the
     * format keeps.
     */
    public static String getRoundingFormula(Object object, NumberFormatValue format) {
        if (object instanceof Number) {
            Number number = (Number) object;
            RoundingMode mode = format.getRoundingMode();
            int n = format.getFractionDigits();
            String function = null;
            double digits = 0;
            // Zero is not positive, so CEILING and FLOOR take the negative branches for zero.
            boolean isPositive = number.doubleValue() > 0;
            switch (mode) {
            case UP:
                function = "ROUNDUP";
                digits = n;
                break;
            case DOWN:
                function = "ROUNDDOWN";
                digits = n;
                break;
            case CEILING:
                // CEILING and FLOOR take a significance, not a digit count, so n becomes 10^-n.
                // Negative numbers swap the function and negate the significance: with n=2,
                // CEILING gives CEILING(3.141,0.01) but FLOOR(-3.141,-0.01).
                if (isPositive) {
                    function = "CEILING";
                    digits = 1 / Math.pow(10, n);
                } else {
                    function = "FLOOR";
                    digits = -1 / Math.pow(10, n);
                }
                break;
            case FLOOR:
                if (isPositive) {
                    function = "FLOOR";
                    digits = 1 / Math.pow(10, n);
                } else {
                    function = "CEILING";
                    digits = -1 / Math.pow(10, n);
                }
                break;
            case HALF_UP:
                function = "ROUND";
                digits = n;
                break;
            case HALF_DOWN:
                // shift toward zero by a tenth of the value's last digit or of the last kept
                // digit, whichever is smaller, so that only halves round down
                int scale = new BigDecimal(number.toString()).scale();
                // For 2.345 with n=2 the scale is 3, so the shift is about 0.0001;
                // ROUND(2.345-0.0001,2) yields 2.34, while 2.346 still yields 2.35.
                double shift = 0.1 / Math.pow(10, Math.max(n, scale));
                if (!isPositive)
                    shift = -shift;
                return "ROUND(" + number + "-" + shift + "," + n + ")";
            default:
                break;
            }
            // digits is a double, so UP with n=2 on 1.234 gives ROUNDUP(1.234,2.0).
            return function + "(" + number.toString() + "," + digits + ")";
        }
        return null;
    }
}
