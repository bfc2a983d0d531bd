package com.example.fredtechsystem.sri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clave de acceso del SRI (49 dígitos) con verificación Módulo 11.
 * Orden:
 *
 * <pre>ddMMyyyy + tipoComprobante(2) + RUC(13) + ambiente(1) + serie(6) + secuencial(9)
 *        + códigoNumérico(8) + tipoEmisión(1) + dígitoVerificador(1)</pre>
 *
 * El código numérico se deriva del id del comprobante con un mezclador multiplicativo de 64 bits
 * reducido mod 10^8: estable y distinto del secuencial.
 */
public final class AccessKey {

    public static final String COD_FACTURA = "01";
    public static final String COD_NOTA_CREDITO = "04";
    public static final String EMISSION_NORMAL = "1";

    private AccessKey() { }

    /**
     * @param dateMillis fecha de emisión
     * @param estab establecimiento (3 dígitos)
     * @param ptoEmi punto de emisión (3 dígitos)
     * @param sequential número secuencial (1..999999999)
     * @param numericCode 8 dígitos (ver {@link #numericCode})
     */
    public static String build(long dateMillis, String codDoc, String ruc, int environment,
                               String estab, String ptoEmi, int sequential, String numericCode) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. It uses the
        // device's default time zone, so that zone decides the date in the key.
        String date = new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date(dateMillis));
        String base = date + codDoc + ruc + environment + estab + ptoEmi
                + pad(sequential, 9) + numericCode + EMISSION_NORMAL;
        // Catches a field of the wrong width, a non-digit ruc or code, a negative sequential, or
        // an environment that is not one digit. Any of these makes the length or the digit pattern
        // fail.
        if (base.length() != 48 || !base.matches("\\d{48}")) {
            throw new IllegalArgumentException("Datos inválidos para la clave de acceso");
        }
        return base + checkDigit(base);
    }

    /**
     * Módulo 11: multiplicadores 2..7 de derecha a izquierda;
     * r = 11 - (sum mod 11) → 11 = 0, 10 = 1, resto = r.
     */
    public static int checkDigit(String digits) {
        int sum = 0;
        int factor = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * factor;
            // Factors go 2, 3, 4, 5, 6, 7 and then start again at 2.
            factor = (factor == 7) ? 2 : factor + 1;
        }
        // A sum of 22 gives r = 11, so the digit is 0. A sum of 2 gives r = 9.
        int r = 11 - (sum % 11);
        if (r == 11) return 0;
        if (r == 10) return 1;
        return r;
    }

    /** Valida una clave existente (longitud y dígito verificador). */
    public static boolean isValid(String key) {
        if (key == null || !key.matches("\\d{49}")) return false;
        // Recomputes the digit from the first 48 digits and compares it with the 49th.
        return checkDigit(key.substring(0, 48)) == key.charAt(48) - '0';
    }

    /** Código numérico de 8 dígitos estable, no derivable a simple vista del secuencial. */
    public static String numericCode(long invoiceId, long createdAt) {
        // Depends on both the id and the creation time, and the same pair always gives the same
        // code. The long products may overflow and wrap.
        long mixed = (invoiceId * 2654435761L) ^ (createdAt * 40503L);
        // floorMod keeps the value in 0..99999999 even when the mixed value is negative.
        long v = Math.floorMod(mixed, 100_000_000L);
        return pad(v, 8);
    }

    public static String pad(long n, int width) {
        String s = Long.toString(n);
        // Throws instead of cutting the number, so a sequential above 999999999 never yields a
        // short key.
        if (s.length() > width) throw new IllegalArgumentException("Número demasiado largo: " + s);
        StringBuilder sb = new StringBuilder(width);
        for (int i = s.length(); i < width; i++) sb.append('0');
        return sb.append(s).toString();
    }

    /** Número de comprobante formato SRI: "001-001-000000042". */
    public static String documentNumber(String estab, String ptoEmi, int sequential) {
        return estab + "-" + ptoEmi + "-" + pad(sequential, 9);
    }
}
