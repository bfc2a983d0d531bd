/*
 * Builds an SRI factura as a single XML string, appending sections in a fixed order:
 * infoTributaria from the issuer config, infoFactura with buyer data and totals, one detalle per
 * item, and an optional infoAdicional. Amounts stay as long cents until money() formats them, so
 * every total is a plain sum of the items' stored cents. Each element value passes through text()
 * via el. Free text is first shortened by clip, and attribute values go through attr. The class
 * keeps no mutable state; build takes everything it needs as arguments.
 */
package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the SRI invoice XML (factura v1.1.0). Matemática en centavos para
 * no derivar los totales del detalle.
 *
 * Todo el saneado de texto (caracteres prohibidos en XML 1.0) se hace en
 * estos builders.
 */
public final class FacturaXmlBuilder {

    /**
     * Written into the version attribute of the root factura element.
     */
    public static final String VERSION = "1.1.0";

    /**
     * Static helpers only; no instances.
     */
    private FacturaXmlBuilder() {
    }

    /**
     * Callers supply accessKey and sequential; they are written as given, and nothing here checks
     * them against cfg.
     */
    public static String build(SriConfig cfg, InvoiceEntity inv, List<InvoiceItemEntity> items,
                               String accessKey, int sequential) {
        // Rejects an empty or null item list before any XML is produced, so a factura never has an
        // empty detalles section.
        if (items == null || items.isEmpty()) throw new IllegalArgumentException("La factura no tiene productos");

        // Initial capacity only; the builder grows as needed.
        StringBuilder x = new StringBuilder(4096);
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        x.append("<factura id=\"comprobante\" version=\"").append(VERSION).append("\">");

        // ── infoTributaria ──
        x.append("<infoTributaria>");
        // Written as the raw int, so ENV_TEST gives "1".
        el(x, "ambiente", String.valueOf(cfg.environment));
        el(x, "tipoEmision", AccessKey.EMISSION_NORMAL);             // siempre normal
        el(x, "razonSocial", clip(cfg.razonSocial, 300));
        // nombreComercial is optional: blank or null omits the element entirely instead of writing
        // an empty tag.
        if (!SriConfig.blank(cfg.nombreComercial)) el(x, "nombreComercial", clip(cfg.nombreComercial, 300));
        el(x, "ruc", cfg.ruc);
        el(x, "claveAcceso", accessKey);
        el(x, "codDoc", AccessKey.COD_FACTURA);
        el(x, "estab", cfg.estab);
        el(x, "ptoEmi", cfg.ptoEmi);
        // The sequential is padded to nine characters by AccessKey.pad before it is written.
        el(x, "secuencial", AccessKey.pad(sequential, 9));
        el(x, "dirMatriz", clip(cfg.dirMatriz, 300));
        // agenteRetencion is only trimmed, not clipped; SriConfig.problems limits it to one to
        // eight digits.
        if (!SriConfig.blank(cfg.agenteRetencion)) el(x, "agenteRetencion", cfg.agenteRetencion.trim());
        String rimpe = cfg.rimpeLegend();
        // rimpeLegend returns null for the general regime, which omits contribuyenteRimpe.
        if (rimpe != null) el(x, "contribuyenteRimpe", rimpe);
        x.append("</infoTributaria>");

        // ── Totales por tarifa ──
        long totalSinImpuestos = 0, totalDescuento = 0, importeTotal = 0;
        // A TreeMap keeps one totalImpuesto per distinct rate in ascending order, e.g. items at
        // 15, 0 and 15 percent give two entries, 0 then 15, with the two 15 percent items summed.
        Map<Integer, long[]> byRate = new TreeMap<>(); // rate -> {baseCents, ivaCents}
        // importeTotal starts as the sum of the items' totalCents and is not recomputed from
        // subtotal plus IVA.
        for (InvoiceItemEntity it : items) {
            totalSinImpuestos += it.subtotalCents;
            totalDescuento += it.discountCents;
            importeTotal += it.totalCents;
            long[] acc = byRate.get(it.ivaRate);
            if (acc == null) byRate.put(it.ivaRate, acc = new long[2]);
            acc[0] += it.subtotalCents;
            acc[1] += it.ivaCents;
        }

        x.append("<infoFactura>");
        // The date comes from inv.createdAt in epoch milliseconds, formatted in the JVM's default
        // time zone.
        el(x, "fechaEmision", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(inv.createdAt)));
        // When the establishment address is blank, the head-office address is used for
        // dirEstablecimiento.
        String dirEst = SriConfig.blank(cfg.dirEstablecimiento) ? cfg.dirMatriz : cfg.dirEstablecimiento;
        el(x, "dirEstablecimiento", clip(dirEst, 300));
        if (!SriConfig.blank(cfg.contribuyenteEspecial)) el(x, "contribuyenteEspecial", cfg.contribuyenteEspecial.trim());
        el(x, "obligadoContabilidad", cfg.obligadoContabilidad ? "SI" : "NO");

        // For a final consumer, the fixed name and document constants replace whatever the invoice
        // holds, and direccionComprador is left out.
        boolean finalConsumer = DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(inv.clientIdType);
        el(x, "tipoIdentificacionComprador", inv.clientIdType);
        el(x, "razonSocialComprador", finalConsumer
                ? DocumentValidator.CONSUMIDOR_FINAL_NAME : clip(inv.clientName, 300));
        el(x, "identificacionComprador", finalConsumer
                ? DocumentValidator.CONSUMIDOR_FINAL_DOC : clip(inv.clientDocument, 20));
        if (!finalConsumer && !SriConfig.blank(inv.clientAddress)) {
            el(x, "direccionComprador", clip(inv.clientAddress, 300));
        }

        el(x, "totalSinImpuestos", money(totalSinImpuestos));
        el(x, "totalDescuento", money(totalDescuento));

        x.append("<totalConImpuestos>");
        // ivaCode throws for an unsupported rate, which aborts the whole build here.
        for (Map.Entry<Integer, long[]> e : byRate.entrySet()) {
            x.append("<totalImpuesto>");
            el(x, "codigo", "2");
            el(x, "codigoPorcentaje", ivaCode(e.getKey()));
            el(x, "baseImponible", money(e.getValue()[0]));
            el(x, "valor", money(e.getValue()[1]));
            x.append("</totalImpuesto>");
        }
        x.append("</totalConImpuestos>");

        // A negative tip is clamped to zero. The tip is added to importeTotal after the per-item
        // sum, so with items of 1000 cents and a tip of 100, importeTotal is "11.00".
        long propina = Math.max(0, inv.tipCents);
        importeTotal += propina;
        el(x, "propina", money(propina));
        el(x, "importeTotal", money(importeTotal));
        el(x, "moneda", "DOLAR");

        x.append("<pagos><pago>");
        // A null or empty payment method falls back to PaymentMethods.CASH.
        el(x, "formaPago", inv.paymentMethod != null && !inv.paymentMethod.isEmpty()
                ? inv.paymentMethod : PaymentMethods.CASH);
        // A single pago carries the full importeTotal, tip included.
        el(x, "total", money(importeTotal));
        x.append("</pago></pagos>");
        x.append("</infoFactura>");

        // ── detalles ──
        x.append("<detalles>");
        for (InvoiceItemEntity it : items) {
            x.append("<detalle>");
            // Without a product code, "P" plus the product id is used, e.g. id 42 gives "P42".
            String code = !SriConfig.blank(it.productCode) ? it.productCode : ("P" + it.productId);
            el(x, "codigoPrincipal", clip(code, 25));
            el(x, "descripcion", clip(it.productName, 300));
            // Quantity always gets two decimals, e.g. 3 becomes "3.00".
            el(x, "cantidad", BigDecimal.valueOf(it.quantity).setScale(2).toPlainString());
            // El precio unitario lleva 6 decimales (micro) para no perder centavos.
            long micros = it.unitPriceMicros > 0 ? it.unitPriceMicros : it.unitPriceCents * 10000L;
            // Falls back to cents times 10000 when no micro price is stored, e.g. 1250 cents gives
            // 12500000 micros, written as "12.500000".
            el(x, "precioUnitario", BigDecimal.valueOf(micros, 6).toPlainString());
            el(x, "descuento", money(it.discountCents));
            el(x, "precioTotalSinImpuesto", money(it.subtotalCents));
            x.append("<impuestos><impuesto>");
            el(x, "codigo", "2");
            el(x, "codigoPorcentaje", ivaCode(it.ivaRate));
            // tarifa is the plain percentage, while codigoPorcentaje is the mapped code from
            // ivaCode.
            el(x, "tarifa", String.valueOf(it.ivaRate));
            el(x, "baseImponible", money(it.subtotalCents));
            el(x, "valor", money(it.ivaCents));
            x.append("</impuesto></impuestos>");
            x.append("</detalle>");
        }
        x.append("</detalles>");

        // ── infoAdicional ──
        List<String[]> extra = new ArrayList<>();
        // Email and phone are added for identified buyers, and for a final consumer only if an
        // email is present; a final consumer with no email gets neither.
        if (!finalConsumer || !SriConfig.blank(inv.clientEmail)) {
            if (!SriConfig.blank(inv.clientEmail)) extra.add(new String[]{"Email", inv.clientEmail});
            if (!SriConfig.blank(inv.clientPhone)) extra.add(new String[]{"Telefono", inv.clientPhone});
        }
        if (!SriConfig.blank(inv.sellerName)) extra.add(new String[]{"Vendedor", inv.sellerName});
        // The provider field is added only when PROVIDER_RUC is not blank.
        if (!SriConfig.blank(SriConfig.PROVIDER_RUC)) extra.add(new String[]{"RUC proveedor sistema", SriConfig.PROVIDER_RUC});
        // infoAdicional is omitted when there are no fields.
        if (!extra.isEmpty()) {
            x.append("<infoAdicional>");
            for (String[] kv : extra) {
                // The field name is escaped with attr and the value with text, each after clip.
                x.append("<campoAdicional nombre=\"").append(attr(clip(kv[0], 300))).append("\">")
                        .append(text(clip(kv[1], 300))).append("</campoAdicional>");
            }
            x.append("</infoAdicional>");
        }

        x.append("</factura>");
        return x.toString();
    }

    // ── Helpers ──

    /** Maps a supported IVA rate to its SRI code; any other rate is rejected. */
    public static String ivaCode(int ratePercent) {
        // Maps a percentage to its code, e.g. 12 gives "2" and 15 gives "4"; any other rate
        // throws.
        switch (ratePercent) {
            case 0: return "0";
            case 5: return "5";
            case 8: return "8";
            case 12: return "2";
            case 13: return "10";
            case 14: return "3";
            case 15: return "4";
            default: throw new IllegalArgumentException("Tarifa de IVA no soportada por el SRI: " + ratePercent + "%");
        }
    }

    /** Centavos → "12.34" sin locale (punto decimal). */
    public static String money(long cents) {
        // Scale 2 places the decimal point two digits from the right: 1234 gives "12.34", 0 gives
        // "0.00" and -5 gives "-0.05".
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private static void el(StringBuilder x, String name, String value) {
        // Only the value is escaped; element names are written verbatim, so callers pass literal
        // tag names.
        x.append('<').append(name).append('>').append(text(value)).append("</").append(name).append('>');
    }

    // ── Texto seguro para XML ──

    /** Colapsa espacios y recorta al máximo indicado. */
    static String clip(String s, int max) {
        if (s == null) return "";
        // Runs of whitespace, including non-breaking spaces, collapse to one space before
        // trimming, e.g. "  Av.\n\tQuito " becomes "Av. Quito".
        String t = s.replaceAll("[\\s\\u00A0]+", " ").trim();
        // After cutting to max characters, the result is trimmed again so it does not end with a
        // space.
        return t.length() > max ? t.substring(0, max).trim() : t;
    }

    /** Escapa texto de elemento y quita lo que no es XML 1.0 válido. */
    public static String text(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // A carriage return is kept as a character reference, because a literal one would
                // be normalized away by an XML parser.
                case '\r': sb.append("&#xD;"); break;
                default:
                    // The break here skips the append, so other control characters below 0x20 are
                    // dropped, while newline and tab pass through.
                    if (c < 0x20 && c != '\n' && c != '\t') break; // prohibido en XML 1.0
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapa un valor de atributo (comillas incluidas). */
    public static String attr(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '"': sb.append("&quot;"); break;
                // Newline, carriage return and tab are written as references because
                // attribute-value normalization would otherwise turn them into spaces.
                case '\n': sb.append("&#xA;"); break;
                case '\r': sb.append("&#xD;"); break;
                case '\t': sb.append("&#x9;"); break;
                default:
                    // Any other control character below 0x20 is dropped.
                    if (c < 0x20) break;
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
