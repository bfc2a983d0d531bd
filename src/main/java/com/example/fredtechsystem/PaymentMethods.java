package com.example.fredtechsystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Formas de pago que se ofrecen al cobrar. El CÓDIGO de 2 dígitos es el que
 * identifica la forma de pago; la ETIQUETA es el texto que se muestra.
 */
public final class PaymentMethods {

    private PaymentMethods() { }

    public static final String CASH = "01";            // efectivo
    public static final String TRANSFER = "20";        // transferencia
    public static final String DEBIT_CARD = "16";      // tarjeta de débito
    public static final String CREDIT_CARD = "19";     // tarjeta de crédito

    /**
     * CODES and LABELS are paired by index. Reordering one requires reordering the other.
     */
    private static final String[] CODES =
            {CASH, TRANSFER, DEBIT_CARD, CREDIT_CARD};
    public static final List<String> ALL_CODES =
            Collections.unmodifiableList(Arrays.asList(CODES));

    // Etiquetas en el mismo orden que CODES.
    private static final String[] LABELS =
            {"Efectivo", "Transferencia", "Tarjeta de débito", "Tarjeta de crédito"};

    /** Etiquetas en orden de {@link #ALL_CODES}. */
    public static String[] labels() {
        // This is a copy, so callers cannot change LABELS.
        return LABELS.clone();
    }

    /** El código de una ETIQUETA mostrada; "01" si no la reconoce. */
    public static String codeFromLabel(String text) {
        // Both null and an unknown label fall back to cash.
        if (text == null) return CASH;
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(text)) return CODES[i];
        }
        return CASH;
    }

    /** Nombre legible de un código ("Otro" si no lo reconoce). */
    public static String label(String code) {
        // A null code reads as "Efectivo", while an unknown code reads as "Otro".
        if (code == null) return LABELS[0];
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) return LABELS[i];
        }
        return "Otro";
    }
}
