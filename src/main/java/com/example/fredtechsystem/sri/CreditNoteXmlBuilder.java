/*
 * Builds the SRI credit-note XML (codDoc 04, version 1.1.0) as one string from the issuer config,
 * the credit-note entity, its returned items, an already computed access key and the sequential
 * number. The build method first rejects an empty item list or a blank reason, then writes
 * infoTributaria, then makes one pass over the items to total base and IVA in cents per rate, and
 * a second pass to write each detail line. Clipping, money formatting, IVA codes and escaping come
 * from FacturaXmlBuilder's static helpers, and every simple element goes through the private el
 * helper.
 */
package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * XML de la NOTA DE CRÉDITO (versión 1.1.0, codDoc 04). Mismas utilidades que
 * {@link FacturaXmlBuilder}; montos en BigDecimal desde centavos enteros.
 *
 * <p>Documento modificado: factura (01) con su número y fecha, más el motivo.
 */
public final class CreditNoteXmlBuilder {

    public static final String VERSION = "1.1.0";

    private CreditNoteXmlBuilder() { }

    /** Tipo de identificación válido para la nota: cualquiera salvo "07". */
    public static boolean allowedFor(String clientIdType) {
        // Only the final consumer is refused.
        return !DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(clientIdType);
    }

    /**
     * Throws IllegalArgumentException before appending anything if there are no items or no
     * reason, so a caller never gets half a document; the sections are appended in a fixed order.
     */
    public static String build(SriConfig cfg, CreditNoteEntity nc, List<CreditNoteItemEntity> items,
                               String accessKey, int sequential) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("La nota de crédito no tiene productos");
        }
        if (nc.reason == null || nc.reason.trim().isEmpty()) {
            throw new IllegalArgumentException("Falta el motivo de la nota de crédito");
        }

        // 4096 is only the starting capacity; the builder grows past it for long item lists.
        StringBuilder x = new StringBuilder(4096);
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        x.append("<notaCredito id=\"comprobante\" version=\"").append(VERSION).append("\">");

        // infoTributaria
        x.append("<infoTributaria>");
        el(x, "ambiente", String.valueOf(cfg.environment));
        el(x, "tipoEmision", AccessKey.EMISSION_NORMAL);
        el(x, "razonSocial", FacturaXmlBuilder.clip(cfg.razonSocial, 300));
        if (!SriConfig.blank(cfg.nombreComercial))
            el(x, "nombreComercial", FacturaXmlBuilder.clip(cfg.nombreComercial, 300));
        el(x, "ruc", cfg.ruc);
        el(x, "claveAcceso", accessKey);
        el(x, "codDoc", AccessKey.COD_NOTA_CREDITO);
        el(x, "estab", cfg.estab);
        el(x, "ptoEmi", cfg.ptoEmi);
        // Pads to nine digits, so 42 becomes "000000042"; AccessKey.pad throws on a number with
        // more than nine digits.
        el(x, "secuencial", AccessKey.pad(sequential, 9));
        el(x, "dirMatriz", FacturaXmlBuilder.clip(cfg.dirMatriz, 300));
        if (!SriConfig.blank(cfg.agenteRetencion)) el(x, "agenteRetencion", cfg.agenteRetencion.trim());
        // The RIMPE element is written only when rimpeLegend returns a non-null value.
        if (cfg.rimpeLegend() != null) el(x, "contribuyenteRimpe", cfg.rimpeLegend());
        x.append("</infoTributaria>");

        // Sums stay in whole cents and become money text only when written, so header totals match
        // the detail lines exactly. Example: (rate 15, 1000, 150), (rate 15, 500, 75), (rate 0,
        // 200, 0) gives byRate {0:[200,0], 15:[1500,225]}, totalSinImpuestos 1700 and total 1925.
        long totalSinImpuestos = 0;
        long total = 0;
        // The TreeMap writes the totalImpuesto blocks in ascending rate order.
        Map<Integer, long[]> byRate = new TreeMap<>(); // [baseCents, valorCents] por tarifa
        for (CreditNoteItemEntity it : items) {
            totalSinImpuestos += it.subtotalCents;
            total += it.subtotalCents + it.ivaCents;
            long[] acc = byRate.get(it.ivaRate);
            // The first item at a rate creates the two-cell array; later items at that rate add
            // into the same array held by the map.
            if (acc == null) { acc = new long[2]; byRate.put(it.ivaRate, acc); }
            acc[0] += it.subtotalCents;
            acc[1] += it.ivaCents;
        }

        // Made once per call and used for both the emission date and the modified invoice's date,
        // in the JVM default time zone.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        x.append("<infoNotaCredito>");
        el(x, "fechaEmision", day.format(new Date(nc.createdAt)));
        // A blank establishment address falls back to the head-office address.
        String dirEst = SriConfig.blank(cfg.dirEstablecimiento) ? cfg.dirMatriz : cfg.dirEstablecimiento;
        el(x, "dirEstablecimiento", FacturaXmlBuilder.clip(dirEst, 300));
        el(x, "tipoIdentificacionComprador", nc.clientIdType);
        el(x, "razonSocialComprador", FacturaXmlBuilder.clip(nc.clientName, 300));
        el(x, "identificacionComprador", FacturaXmlBuilder.clip(nc.clientDocument, 20));
        if (!SriConfig.blank(cfg.contribuyenteEspecial))
            el(x, "contribuyenteEspecial", cfg.contribuyenteEspecial.trim());
        el(x, "obligadoContabilidad", cfg.obligadoContabilidad ? "SI" : "NO");
        el(x, "codDocModificado", AccessKey.COD_FACTURA);
        el(x, "numDocModificado", nc.invoiceNumber);
        el(x, "fechaEmisionDocSustento", day.format(new Date(nc.invoiceDate)));
        el(x, "totalSinImpuestos", FacturaXmlBuilder.money(totalSinImpuestos));
        // valorModificacion is base plus IVA, the same as adding every totalImpuesto base and
        // value.
        el(x, "valorModificacion", FacturaXmlBuilder.money(total));
        el(x, "moneda", "DOLAR");
        x.append("<totalConImpuestos>");
        for (Map.Entry<Integer, long[]> e : byRate.entrySet()) {
            x.append("<totalImpuesto>");
            el(x, "codigo", "2"); // IVA
            el(x, "codigoPorcentaje", FacturaXmlBuilder.ivaCode(e.getKey()));
            el(x, "baseImponible", FacturaXmlBuilder.money(e.getValue()[0]));
            el(x, "valor", FacturaXmlBuilder.money(e.getValue()[1]));
            x.append("</totalImpuesto>");
        }
        x.append("</totalConImpuestos>");
        el(x, "motivo", FacturaXmlBuilder.clip(nc.reason, 300)); // ≤ 300
        x.append("</infoNotaCredito>");

        x.append("<detalles>");
        for (CreditNoteItemEntity it : items) {
            x.append("<detalle>");
            // Without a product code the internal code is "P" plus the id, so product 17 gives
            // "P17", clipped to 25 characters.
            String code = !SriConfig.blank(it.productCode) ? it.productCode : "P" + it.productId;
            el(x, "codigoInterno", FacturaXmlBuilder.clip(code, 25));
            el(x, "descripcion", FacturaXmlBuilder.clip(it.productName, 300));
            // The integer quantity is written with two decimals, so 3 gives "3.00".
            el(x, "cantidad", BigDecimal.valueOf(it.quantity).setScale(2).toPlainString());
            // Micros are read at scale 6, so 1250000 gives "1.250000"; toPlainString keeps it out
            // of exponent form.
            el(x, "precioUnitario", BigDecimal.valueOf(it.unitPriceMicros, 6).toPlainString());
            el(x, "descuento", FacturaXmlBuilder.money(it.discountCents));
            el(x, "precioTotalSinImpuesto", FacturaXmlBuilder.money(it.subtotalCents));
            x.append("<impuestos><impuesto>");
            el(x, "codigo", "2");
            el(x, "codigoPorcentaje", FacturaXmlBuilder.ivaCode(it.ivaRate));
            // tarifa is the raw percentage, while codigoPorcentaje is the code that ivaCode maps
            // it to.
            el(x, "tarifa", String.valueOf(it.ivaRate));
            el(x, "baseImponible", FacturaXmlBuilder.money(it.subtotalCents));
            el(x, "valor", FacturaXmlBuilder.money(it.ivaCents));
            x.append("</impuesto></impuestos>");
            x.append("</detalle>");
        }
        x.append("</detalles>");

        // infoAdicional is written only when at least one pair exists; names go through attr and
        // values through text, both clipped to 300.
        List<String[]> extra = new ArrayList<>();
        if (!SriConfig.blank(nc.clientEmail))
            extra.add(new String[]{"Email", nc.clientEmail});
        if (!SriConfig.blank(SriConfig.PROVIDER_RUC))
            extra.add(new String[]{"RUC proveedor sistema", SriConfig.PROVIDER_RUC});
        if (!extra.isEmpty()) {
            x.append("<infoAdicional>");
            for (String[] kv : extra) {
                x.append("<campoAdicional nombre=\"")
                        .append(FacturaXmlBuilder.attr(FacturaXmlBuilder.clip(kv[0], 300))).append("\">")
                        .append(FacturaXmlBuilder.text(FacturaXmlBuilder.clip(kv[1], 300)))
                        .append("</campoAdicional>");
            }
            x.append("</infoAdicional>");
        }

        x.append("</notaCredito>");
        return x.toString();
    }

    /**
     * Wraps the value in an opening and closing tag after passing it through
     * FacturaXmlBuilder.text.
     */
    private static void el(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>')
                .append(FacturaXmlBuilder.text(value)).append("</").append(name).append('>');
    }
}
