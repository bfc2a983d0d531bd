package com.example.fredtechsystem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * ===============================================================================
 *  ARITMÉTICA DE DINERO EN CENTAVOS (long).
 * ===============================================================================
 *
 * Nunca double/float para calcular precios: los montos se guardan como long en
 * CENTAVOS y aquí se convierten a texto solo para mostrar ("$19.99").
 *
 * parseToCents ACEPTA:
 *   - coma o punto como decimal ("19,99" o "19.99")
 *   - hasta 2 decimales (más se RECHAZA, no se redondea en silencio)
 *   - prefijos $ y espacios que se quitan solos
 *   - montos inválidos (negativos, vacío, letras) se rechazan lanzando NumberFormatException.
 */
public final class Money {
    private Money() {}

    /** Punto decimal SIEMPRE, sin importar el idioma del sistema. */
    private static final DecimalFormatSymbols US = DecimalFormatSymbols.getInstance(Locale.US);

    /**
     * Convierte un texto numérico a centavos (long).
     * "19.99" → 1999L
     * "19,99" → 1999L
     * " $19,99 " → 1999L
     * @throws NumberFormatException para montos inválidos (negativos, vacío, letras).
     */
    public static long parseToCents(String input) throws NumberFormatException {
        if (input == null) throw new NumberFormatException("vacío");
        // After this step "1,234.50" becomes "1.234.50" and is rejected below, so thousands
        // separators are not accepted.
        String clean = input.trim().replace(" ", "").replace("$", "").replace(',', '.');
        if (clean.isEmpty()) throw new NumberFormatException("vacío");

        // Más de un separador decimal se rechaza.
        if (clean.indexOf('.') != clean.lastIndexOf('.')) throw new NumberFormatException(input);
        BigDecimal value = new BigDecimal(clean); // lanza NumberFormatException si no es número
        if (value.signum() < 0) throw new NumberFormatException("negativo");
        // Máximo 2 decimales: más se RECHAZA (no se redondea en silencio).
        if (value.stripTrailingZeros().scale() > 2) {
            throw new NumberFormatException("Máximo 2 decimales");
        }

        // Scale is at most 2 here, so UNNECESSARY never throws. Amounts beyond long range make
        // longValueExact throw ArithmeticException.
        return value.setScale(2, RoundingMode.UNNECESSARY)
                .movePointRight(2).longValueExact(); // → centavos
    }

    /**
     * Millonésimas de dólar (entero) → "$1.9999". Se muestran al menos dos
     * decimales y los demás solo si son significativos.
     */
    public static String formatMicros(long micros) {
        // Example: 1999900 gives 1.9999, shown as "$1.9999". 2000000 strips to scale 0 and is
        // raised to "$2.00".
        BigDecimal v = BigDecimal.valueOf(micros, 6).stripTrailingZeros();
        if (v.scale() < 2) v = v.setScale(2, RoundingMode.UNNECESSARY);
        // Up to 6 decimals, matching the scale of micros.
        DecimalFormat df = new DecimalFormat("$#,##0.00####", US);
        return df.format(v);
    }

    /** Centavos → "$19.99" (con punto decimal y separador de miles). */
    public static String format(long cents) {
        DecimalFormat df = new DecimalFormat("$#,##0.00", US);
        return df.format(BigDecimal.valueOf(cents, 2)); // escala 2 = centavos
    }

    /** Centavos → "19.99" (sin el símbolo $ y SIEMPRE con punto decimal). */
    public static String toPlain(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** IVA de una base en centavos, redondeado HALF_UP; 0 si la tarifa o la base no son positivas. */
    public static long iva(long baseCents, int ratePercent) {
        if (ratePercent > 0 && baseCents > 0) {
            // Example: base 333 cents at 15 % is 49.95, which rounds to 50. Base 1000 cents at 15
            // % is exactly 150.
            return BigDecimal.valueOf(baseCents).multiply(BigDecimal.valueOf(ratePercent))
                    .divide(BigDecimal.valueOf(100L), 0, RoundingMode.HALF_UP).longValueExact();
        }
        return 0;
    }

    /**
     * Multiplica un unitario (en centavos) por una cantidad entera, con protección
     * de desbordamiento: {@link Math#multiplyExact} LANZA ArithmeticException en
     * lugar de dar la vuelta en silencio.
     */
    public static long times(long unitCents, int quantity) {
        return Math.multiplyExact(unitCents, quantity);
    }
}
