package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.DocumentValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * The seller's SRI issuer configuration.
 */
public final class SriConfig {

    // ── Environment (<ambiente>) ──
    public static final int ENV_TEST = 1;
    public static final int ENV_PRODUCTION = 2;

    // ── Taxpayer regime (drives the RIMPE legend) ──
    public static final int REGIME_GENERAL = 0;
    public static final int REGIME_RIMPE_EMPRENDEDOR = 1;
    public static final int REGIME_RIMPE_NEGOCIO_POPULAR = 2;

    /**
     * RUC of the system provider. While empty, the invoice XML omits the
     * "RUC proveedor sistema" additional field.
     */
    public static final String PROVIDER_RUC = "";

    public boolean enabled;
    /**
     * These values go into <ambiente> as written, and a new config starts in the test environment.
     */
    public int environment = ENV_TEST;
    public String ruc = "";
    public String razonSocial = "";
    public String nombreComercial = "";
    public String dirMatriz = "";
    public String dirEstablecimiento = "";
    public String estab = "001";
    public String ptoEmi = "001";
    public boolean obligadoContabilidad;
    public String contribuyenteEspecial = "";
    public String agenteRetencion = "";
    public int regime = REGIME_GENERAL;

    /** Secuencial inicial para registros ya existentes (1 = de cero). */
    public int startSequential = 1;
    public int startSequentialCreditNote = 1;

    // ── Derived / UI helpers ──

    public String series() {
        return estab + "-" + ptoEmi;
    }

    public boolean isProduction() {
        return environment == ENV_PRODUCTION;
    }

    public String environmentLabel() {
        return isProduction() ? "PRODUCCIÓN" : "PRUEBAS";
    }

    /** Legend for taxpayers under a RIMPE regime; null for the general regime. */
    public String rimpeLegend() {
        // Null makes the invoice builder omit contribuyenteRimpe.
        switch (regime) {
            case REGIME_RIMPE_NEGOCIO_POPULAR:
                return "CONTRIBUYENTE NEGOCIO POPULAR - RÉGIMEN RIMPE";
            case REGIME_RIMPE_EMPRENDEDOR:
                return "CONTRIBUYENTE RÉGIMEN RIMPE";
            default:
                return null;
        }
    }

    /** Regime-specific consumidor final limit in cents. */
    public long consumidorFinalLimitCents() {
        // 20000 cents is 200.00 for negocio popular; every other regime gets 5000, i.e. 50.00.
        return regime == REGIME_RIMPE_NEGOCIO_POPULAR ? 20000 : 5000;
    }

    /** Readiness problems; empty = nothing blocks the first emission. */
    public List<String> problems() {
        // Every problem is collected rather than stopping at the first, so all can be shown at
        // once.
        List<String> p = new ArrayList<>();
        if (ruc == null || !DocumentValidator.isValidRuc(ruc)) p.add("RUC del emisor no válido");
        if (blank(razonSocial)) p.add("Falta la razón social");
        if (blank(dirMatriz)) p.add("Falta la dirección matriz");
        if (!threeDigits(estab)) p.add("Código de establecimiento inválido (ej. 001)");
        if (!threeDigits(ptoEmi)) p.add("Punto de emisión inválido (ej. 001)");
        // Both fields are optional and are checked only when not blank: 3 to 13 digits here, 1 to
        // 8 for the retention resolution.
        if (!blank(contribuyenteEspecial) && !contribuyenteEspecial.matches("\\d{3,13}")) {
            p.add("Número de contribuyente especial inválido");
        }
        if (!blank(agenteRetencion) && !agenteRetencion.matches("\\d{1,8}")) {
            p.add("Resolución de agente de retención inválida");
        }
        // 999999999 is the largest nine-digit sequential.
        if (startSequential < 1 || startSequential > 999999999) p.add("Secuencial inicial inválido");
        if (startSequentialCreditNote < 1 || startSequentialCreditNote > 999999999) {
            p.add("Secuencial inicial de notas de crédito inválido");
        }
        return p;
    }

    private static boolean threeDigits(String s) {
        // The value must be exactly three digits and not "000", e.g. "001" passes, "1" and "000"
        // fail.
        return s != null && s.matches("\\d{3}") && !"000".equals(s);
    }

    static boolean blank(String s) {
        // Null and whitespace-only strings both count as blank.
        return s == null || s.trim().isEmpty();
    }
}
