package com.example.fredtechsystem.restaurant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opciones/adiciones de un plato: una por línea con "Nombre | +precio".
 */
public final class ProductOptions {

    public static final int MAX_OPTIONS = 30;

    private ProductOptions() { }

    public static final class Option {
        public final String name;
        public final long priceCents;

        public Option(String name, long priceCents) {
            this.name = name;
            this.priceCents = priceCents;
        }

        public boolean isExtra() { return priceCents > 0; }
    }

    /** Parsea el campo del producto. Tolera basura: las líneas malas se saltean. */
    public static List<Option> parse(String spec) {
        if (spec == null || spec.trim().isEmpty()) return Collections.emptyList();
        List<Option> out = new ArrayList<>();
        for (String raw : spec.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String name = line;
            long price = 0;
            // Only the last bar splits off the price, so "A | B | 0.50" gives the name "A | B" and
            // a price of 50 cents.
            int bar = line.lastIndexOf('|');
            if (bar >= 0) {
                name = line.substring(0, bar).trim();
                Long p = parsePrice(line.substring(bar + 1));
                // A bad price drops the whole line, name included.
                if (p == null) continue; // precio inválido: línea ignorada
                price = p;
            }
            if (name.isEmpty()) continue;
            // Names are cut to 60 characters here; validate does not check length.
            if (name.length() > 60) name = name.substring(0, 60);
            out.add(new Option(name, price));
            // Extra lines are dropped silently here, while validate reports more than MAX_OPTIONS
            // as an error.
            if (out.size() >= MAX_OPTIONS) break;
        }
        return out;
    }

    /** Deja el spec en forma canónica (o null si no quedó ninguna). */
    public static String format(List<Option> options) {
        if (options == null || options.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Option o : options) {
            if (sb.length() > 0) sb.append('\n');
            // A bar in a name becomes "/" and a newline becomes a space, so parsing the output
            // again gives the same names and the same count of options.
            sb.append(o.name.replace("|", "/").replace("\n", " "));
            // Zero-price options are written without a price part; parse reads a missing price as
            // 0.
            if (o.priceCents > 0) {
                // 150 cents is written as "1.50", which parsePrice reads back as 150.
                sb.append(" | ").append(BigDecimal.valueOf(o.priceCents, 2).toPlainString());
            }
        }
        return sb.toString();
    }

    /** Valida el texto crudo del editor; devuelve un mensaje de error o null si es válido. */
    public static String validate(String spec) {
        if (spec == null || spec.trim().isEmpty()) return null; // vacío = platos sin opciones
        int n = 0;
        for (String raw : spec.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            n++;
            int bar = line.lastIndexOf('|');
            if (bar >= 0) {
                if (line.substring(0, bar).trim().isEmpty()) return "Falta el nombre en: " + line;
                if (parsePrice(line.substring(bar + 1)) == null) return "Precio no válido en: " + line;
            }
        }
        if (n > MAX_OPTIONS) return "Máximo " + MAX_OPTIONS + " opciones por plato.";
        return null;
    }

    /** Monto "1", "1.5", "1,50", " 2.00 " → centavos. null = no parseable. */
    static Long parsePrice(String s) {
        // All spaces are removed, so "1 000" becomes "1000" and then fails the three-digit limit.
        String t = s.trim().replace("$", "").replace(" ", "").replace(',', '.');
        if (t.isEmpty()) return 0L; // "| " sin número = sin recargo
        // At most three whole digits and two decimals, so the highest price is 999.99 (99999
        // cents); "1,5" gives 150.
        if (!t.matches("\\d{1,3}(\\.\\d{1,2})?")) return null;
        return new BigDecimal(t).movePointRight(2).longValueExact();
    }

    // ---------- Elección en la comanda ----------

    public static long priceWith(long basePriceCents, List<Option> chosen) {
        long p = basePriceCents;
        // A null or empty choice leaves the base price unchanged.
        if (chosen != null) for (Option o : chosen) p += o.priceCents;
        return p;
    }

    /** Texto del ítem: null sin elección; "+ A, + B, C" con extras marcados. */
    public static String describe(List<Option> chosen) {
        if (chosen == null || chosen.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Option o : chosen) {
            if (sb.length() > 0) sb.append(", ");
            // Only options with a positive price get the "+ " mark.
            if (o.isExtra()) sb.append("+ ");
            sb.append(o.name);
        }
        return sb.toString();
    }
}
