package com.example.fredtechsystem;

/**
 * Régimen tributario del negocio. Negocio Popular = exento de IVA: la tarifa
 * efectiva de toda línea es 0.
 *
 * Es un flag estático global, sin parámetros extra en los motores de precios.
 */
public final class TaxRegime {

    private TaxRegime() {}

    /**
     * Process-wide and false by default. volatile makes a change from one thread visible to
     * readers on other threads.
     */
    private static volatile boolean ivaExempt = false;

    public static void setIvaExempt(boolean exempt) { ivaExempt = exempt; }

    public static boolean isIvaExempt() { return ivaExempt; }

    /** Tarifa con la que se debe calcular una línea: en exento manda 0 sin importar qué
     *  guardó el catálogo; en general, la del producto. */
    public static int effectiveRate(int productRate) {
        // Applied to the rate only; the rate stored on the product is not changed.
        return ivaExempt ? 0 : productRate;
    }

    /** Texto mostrado cuando una tarifa real se degrada a exento. */
    public static final String EXEMPT_LABEL = "sin IVA (Negocio Popular)";
}
