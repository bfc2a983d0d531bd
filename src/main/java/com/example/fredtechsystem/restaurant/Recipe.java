package com.example.fredtechsystem.restaurant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receta de un plato.
 *
 * <p>Formato: líneas "ingredienteSyncId*cantidad" separadas por ";".
 * Cantidades en la UNIDAD de BASE del insumo.
 */
public final class Recipe {

    public static final int MAX_LINES = 40;
    /** Guarda anti-error de tecleo: ninguna línea pasa de un millón de la unidad base. */
    public static final int MAX_QUANTITY = 1_000_000;

    private Recipe() { }

    public static final class Line {
        public final String ingredientSyncId;
        public final int quantity; // en la unidad de BASE del insumo

        public Line(String ingredientSyncId, int quantity) {
            this.ingredientSyncId = ingredientSyncId;
            this.quantity = quantity;
        }
    }

    /**
     * Parsea el campo. Tolerante a basura: líneas malas (sin "*", cantidad no entera, ≤ 0,
     * syncId con caracteres raros) se SALTEAN. Máx. {@link #MAX_LINES}.
     */
    public static List<Line> parse(String spec) {
        // Null or blank input gives an immutable empty list.
        if (spec == null || spec.trim().isEmpty()) return Collections.emptyList();
        List<Line> out = new ArrayList<>();
        for (String part : spec.split(";")) {
            part = part.trim();
            int star = part.lastIndexOf('*');
            // Parts with no "*", or with "*" first (no id), are skipped. The last "*" is the
            // separator.
            if (star <= 0) continue;
            String sid = part.substring(0, star).trim();
            try {
                // parseInt rejects decimals such as "1.5", so quantities must already be whole
                // base units.
                int q = Integer.parseInt(part.substring(star + 1).trim());
                if (q > 0 && q <= MAX_QUANTITY && !sid.isEmpty() && sid.matches("[A-Za-z0-9_-]+")) {
                    out.add(new Line(sid, q));
                }
            } catch (NumberFormatException ignored) { /* línea mala: se salta */ }
            // Only valid lines count toward MAX_LINES, and the rest of the spec is ignored after
            // that.
            if (out.size() >= MAX_LINES) break;
        }
        return out;
    }

    /** Canónico: consolida repetidos sumando cantidades; sin líneas válidas → null (campo vacío). */
    public static String format(List<Line> lines) {
        if (lines == null || lines.isEmpty()) return null;
        List<String> ids = new ArrayList<>();
        List<Integer> qty = new ArrayList<>();
        for (Line l : lines) {
            // Lines with a null id or a non-positive quantity are dropped; if none are left the
            // result is null.
            if (l.quantity <= 0 || l.ingredientSyncId == null) continue;
            // Ids keep the order in which they first appear; repeats merge into the first entry.
            int i = ids.indexOf(l.ingredientSyncId);
            // Merged quantities are capped so the output still passes parse: 600000 + 600000 is
            // written as 1000000.
            if (i >= 0) qty.set(i, Math.min(MAX_QUANTITY, qty.get(i) + l.quantity));
            else {
                ids.add(l.ingredientSyncId);
                qty.add(Math.min(MAX_QUANTITY, l.quantity));
            }
        }
        if (ids.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(ids.get(i)).append('*').append(qty.get(i));
        }
        return sb.toString();
    }

    /**
     * Divisor para pasar la unidad de BASE del insumo a la mayor cuando la base es una
     * unidad menor (g→kg, ml→L): 1000 para gramos/mililitros, 1 para el resto.
     */
    public static int costDivisor(String unit) {
        if (unit == null) return 1;
        String u = unit.trim().toLowerCase(Locale.ROOT);
        // "cc" counts as millilitres. Every other unit, including "kg" and "l", gets divisor 1.
        return (u.equals("g") || u.equals("gr") || u.equals("gramos")
                || u.equals("ml") || u.equals("cc")) ? 1000 : 1;
    }

    /**
     * Costo estimado del plato. {@code costs} mapea ingredientSyncId → {costo, divisor};
     * cada línea aporta costo × cantidad / divisor. Insumos sin costo se omiten.
     */
    public static long cost(List<Line> lines, Map<String, long[]> costs) {
        BigDecimal total = BigDecimal.ZERO;
        for (Line l : lines) {
            long[] c = costs.get(l.ingredientSyncId);
            // Ingredients with no entry or with a cost of zero or less add nothing.
            if (c == null || c[0] <= 0) continue;
            // A divisor of zero or less is treated as 1. Cost 1200 with divisor 1000 and quantity
            // 250 adds 300. Lines keep four decimals and the total is rounded only once.
            total = total.add(BigDecimal.valueOf(c[0]).multiply(BigDecimal.valueOf(l.quantity))
                    .divide(BigDecimal.valueOf(Math.max(1, c[1])), 4, RoundingMode.HALF_UP));
        }
        return total.setScale(0, RoundingMode.HALF_UP).longValueExact();
    }
}
