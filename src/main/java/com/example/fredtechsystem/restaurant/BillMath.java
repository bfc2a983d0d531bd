package com.example.fredtechsystem.restaurant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reparto de la cuenta entre comensales. Siempre con centavos enteros y con RESTO: la suma de
 * las partes es EXACTAMENTE el total.
 */
public final class BillMath {

    /**
     * Static helpers only; all amounts are whole cents.
     */
    private BillMath() { }

    /** Servicio sugerido: base × porcentaje (HALF_UP), en centavos. */
    public static long serviceCents(long baseCents, int percent) {
        // A zero or negative base or percent gives no service charge rather than a negative one.
        if (baseCents <= 0 || percent <= 0) return 0;
        // Rounds half up to whole cents: 2345 cents at 10% is 234.5, which becomes 235.
        return BigDecimal.valueOf(baseCents).multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Reparte un total en {@code parts} centavos-enteros iguales; el resto se reparte
     *  de uno en uno en las primeras partes. */
    public static long[] splitEven(long totalCents, int parts) {
        if (parts <= 0) throw new IllegalArgumentException("parts");
        long[] out = new long[parts];
        // For a non-negative total the remainder goes one cent at a time to the first parts: 1000
        // in 3 gives 334, 333, 333.
        long base = totalCents / parts;
        long rest = totalCents % parts;
        for (int i = 0; i < parts; i++) out[i] = base + (i < rest ? 1 : 0);
        return out;
    }

    /**
     * La tajada de cada tarifa de IVA que le toca a la {@code index}-ésima parte de un reparto en
     * {@code parts}: por cada tarifa, su importe se reparte igual. Las tarifas cuya tajada no es
     * positiva quedan fuera.
     */
    public static Map<Integer, Long> evenPartByRate(Map<Integer, Long> totalByRate, int parts, int index) {
        Map<Integer, Long> out = new TreeMap<>();
        for (Map.Entry<Integer, Long> e : totalByRate.entrySet()) {
            // Each rate is split on its own, so one part's shares may not add up to evenShare of
            // the grand total. With rates of 100 and 100 cents in 3 parts, part 0 gets 34 + 34 =
            // 68, while evenShare(200, 3, 0) is 67.
            long share = splitEven(e.getValue(), parts)[index];
            if (share > 0) out.put(e.getKey(), share); // las tarifas que no tocan a esta parte quedan fuera
        }
        return out;
    }

    /** Centavos que le tocan a la parte {@code index} de un reparto en {@code parts}. */
    public static long evenShare(long total, int parts, int index) {
        // An index outside 0..parts-1 throws ArrayIndexOutOfBoundsException.
        return splitEven(total, parts)[index];
    }

    /** Lista con las k partes. */
    public static List<Long> parts(long totalCents, int parts) {
        List<Long> out = new ArrayList<>();
        for (long p : splitEven(totalCents, parts)) out.add(p);
        return out;
    }
}
