/* Replacement for the sibling module kd.taxc.bdtaxr: arithmetic on amounts given as any object (null counts as zero). */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /** The value as a decimal: null or blank gives zero, numbers and numeric text their value. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    /** a - b at the given scale, rounded half up. */
    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return toBigDecimal(a).subtract(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** The sum at two decimals, rounded half up. */
    public static BigDecimal addWithHalfUp(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            sum = sum.add(toBigDecimal(value));
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }
}
