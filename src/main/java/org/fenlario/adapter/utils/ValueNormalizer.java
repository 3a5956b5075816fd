package org.fenlario.adapter.utils;

import java.math.BigDecimal;

/**
 * Renders a value read from a JSON map as text. Whole numbers lose a decimal part that JSON
 * parsing may add, so a port read as 10809.0 becomes "10809".
 */
public final class ValueNormalizer {

    private ValueNormalizer() {
    }

    /** Null for null; trimmed text otherwise. */
    public static String normalize(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if (value instanceof Number || text.matches("-?\\d+\\.0+")) {
            try {
                BigDecimal number = new BigDecimal(text);
                if (number.signum() == 0 || number.stripTrailingZeros().scale() <= 0) {
                    return number.toBigInteger().toString();
                }
            } catch (NumberFormatException ignored) {
                // NaN or Infinity stays as it is.
            }
        }
        return text;
    }
}
