/*
 * Issues credit notes that reverse part or all of an invoice the SRI has already authorized.
 * create first checks the reason and the SRI configuration. Inside one app.db.tx call it then
 * reloads the invoice, applies blockReason, and adds up earlier returns with returnedByLine. Each
 * requested quantity is capped against what is left on its line, while the items and the note's
 * totals are built. The note gets its sequential number and access key and is stored before its
 * items. Last, if asked, stock is put back with a return entry in the kardex.
 */
package com.velribex.desktop.service;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.sri.AccessKey;
import com.example.fredtechsystem.sri.CreditNoteCalc;
import com.example.fredtechsystem.sri.CreditNoteXmlBuilder;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.StockRepo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notas de crédito.
 *
 * <p>Lo delicado no es sumar sino NO devolver de más. Se suma lo ya devuelto por línea en notas
 * anteriores ({@link CreditNoteCalc}), así que devolver la misma factura otro día sigue sin poder
 * pasarse de lo vendido. Todo se emite dentro de una transacción.
 */
public final class CreditNoteService {

    private final AppServices app;

    /**
     * What create hands back: the stored note and its items, each item carrying the note's id as
     * read after the note was inserted.
     */
    public static final class Result {
        public final CreditNoteEntity note;
        public final List<CreditNoteItemEntity> items;
        Result(CreditNoteEntity note, List<CreditNoteItemEntity> items) {
            this.note = note; this.items = items;
        }
    }

    CreditNoteService(AppServices app) { this.app = app; }

    /** Por línea, lo YA devuelto en notas viejas — para mostrarlo y para no pasarse del tope. */
    public Map<Long, CreditNoteCalc.Returned> returnedByLine(long invoiceId) throws SQLException {
        Map<Long, CreditNoteCalc.Returned> map = new HashMap<>();
        for (CreditNoteItemEntity it : app.creditNotes.returnedItems(invoiceId)) {
            CreditNoteCalc.Returned r = map.computeIfAbsent(it.invoiceItemId, k -> new CreditNoteCalc.Returned());
            r.quantity      += it.quantity;
            r.discountCents += it.discountCents;
            r.subtotalCents += it.subtotalCents;
            r.ivaCents      += it.ivaCents;
        }
        return map;
    }

    /** Por qué NO se puede reversar esta factura, o {@code null} si se puede. */
    public String blockReason(InvoiceEntity inv) {
        // Checks run in this order and the first failure is the reason given; null comes back only
        // when all four pass.
        if (inv == null || inv.isAnnulled()) return "La factura no existe o está anulada.";
        if (!inv.isElectronic())
            return "Las notas de crédito son solo para facturas electrónicas.";
        if (inv.sriStatus != InvoiceEntity.SRI_AUTHORIZED)
            return "Solo se hace nota de crédito a facturas AUTORIZADAS por el SRI.";
        if (!CreditNoteXmlBuilder.allowedFor(inv.clientIdType))
            return "El SRI no permite notas de crédito a facturas de consumidor final.";
        return null;
    }

    /**
     * Reversa la factura. {@code quantities} es por id de LÍNEA de la factura original.
     * Lanza {@link UserException} con todo lo que impida emitir.
     */
    public Result create(long invoiceId, Map<Long, Integer> quantities,
                         String reason, boolean returnStock) throws SQLException {
        // These checks need no data from the database, so they run before the transaction is
        // opened.
        if (reason == null || reason.trim().isEmpty())
            throw new UserException("Escribe el motivo de la devolución.");

        SriConfig cfg = app.sri.config();
        if (!cfg.enabled)
            throw new UserException("Activa la facturación electrónica para emitir notas de crédito.");
        // Only the first configuration problem is shown to the user.
        if (!cfg.problems().isEmpty())
            throw new UserException("Revisa Configuración › Facturación electrónica: " + cfg.problems().get(0));

        return app.db.tx(db -> {
            // The invoice is read again inside the transaction, so the checks below see the same
            // row the note is built from.
            InvoiceEntity inv = app.invoices.byId(invoiceId);
            String block = blockReason(inv);
            if (block != null) throw new UserException(block);

            // Earlier returns are loaded once and looked up per line in the loop below.
            Map<Long, CreditNoteCalc.Returned> prev = returnedByLine(invoiceId);

            List<CreditNoteItemEntity> items = new ArrayList<>();
            long sub0 = 0, subTaxed = 0, iva = 0, total = 0;
            List<InvoiceItemEntity> lines = app.invoices.items(invoiceId);

            for (int idx = 0; idx < lines.size(); idx++) {
                InvoiceItemEntity line = lines.get(idx);
                // Lines with no entry in quantities, or with zero or a negative value, are
                // skipped. Ids in quantities that match no line of this invoice are never read.
                Integer q = quantities.get(line.id);
                if (q == null || q <= 0) continue;

                CreditNoteCalc.Returned p = prev.get(line.id);
                // Requesting more than the line's remaining quantity fails the whole note, not
                // just that line.
                if (q > CreditNoteCalc.remaining(line, p))
                    throw new UserException("No puedes devolver más de lo vendido: " + line.productName);

                CreditNoteCalc.Line calc = CreditNoteCalc.line(line, q, p);

                CreditNoteItemEntity it = new CreditNoteItemEntity();
                it.invoiceItemId = line.id;
                // The line's position in the list returned by items(), counted from zero.
                it.invoiceItemLine = idx;
                it.productId = line.productId;
                it.productCode = line.productCode;
                it.productName = line.productName;
                it.quantity = q;
                // If there is no micros price, the cents price is scaled: 250 cents becomes
                // 2,500,000 micros.
                it.unitPriceMicros = line.unitPriceMicros > 0
                        ? line.unitPriceMicros : line.unitPriceCents * 10_000L;
                it.ivaRate = line.ivaRate;
                it.discountCents = calc.discountCents;
                it.subtotalCents = calc.subtotalCents;
                it.ivaCents = calc.ivaCents;
                it.totalCents = calc.totalCents;
                items.add(it);

                // A zero IVA rate adds to the 0% subtotal and any other rate to the taxed
                // subtotal; IVA and the total add up across all lines.
                if (line.ivaRate == 0) sub0 += calc.subtotalCents; else subTaxed += calc.subtotalCents;
                iva += calc.ivaCents;
                total += calc.totalCents;
            }
            // Reached when every requested quantity was skipped, so no note is saved.
            if (items.isEmpty()) throw new UserException("Elige al menos un producto a devolver.");

            CreditNoteEntity nc = new CreditNoteEntity();
            nc.invoiceId    = inv.id;
            nc.invoiceNumber = inv.displayNumber();
            nc.invoiceDate   = inv.createdAt;
            nc.invoiceSyncId = inv.syncId;
            nc.paymentMethod = inv.paymentMethod;
            nc.createdAt = System.currentTimeMillis();
            nc.reason    = reason.trim();
            nc.clientIdType  = inv.clientIdType;
            nc.clientDocument = inv.clientDocument;
            nc.clientName    = inv.clientName;
            nc.clientEmail   = inv.clientEmail;
            nc.clientAddress = inv.clientAddress;
            nc.subtotal0Cents = sub0;
            nc.subtotalTaxedCents = subTaxed;
            nc.ivaCents = iva;
            nc.totalCents = total;
            nc.returnedStock = returnStock;
            nc.createdBy = app.actorName();

            nc.sriStatus = InvoiceEntity.SRI_PENDING;
            nc.sriSeries = cfg.series();
            nc.sriEnvironment = cfg.environment;
            // The next number is the configured start or one past the highest already used for
            // this series and environment, whichever is larger. With a start of 100 and a highest
            // of 42 it gives 100; with a highest of 150 it gives 151.
            nc.sriSequential = Math.max(cfg.startSequentialCreditNote,
                    app.creditNotes.maxSequential(nc.sriSeries, cfg.environment) + 1);
            nc.sriAccessKey = AccessKey.build(nc.createdAt,
                    AccessKey.COD_NOTA_CREDITO, cfg.ruc, cfg.environment, cfg.estab, cfg.ptoEmi,
                    nc.sriSequential, AccessKey.numericCode(nc.sriSequential, nc.createdAt));
            nc.sriMessage = "Por enviar al SRI";
            nc.originDevice = app.cloud.deviceId();

            // The note goes in first so that nc.id exists when the items are linked to it.
            app.creditNotes.insert(nc);
            for (CreditNoteItemEntity it : items) {
                it.creditNoteId = nc.id;
                app.creditNotes.insertItem(it);
            }

            // Deleted products and services get no stock back. Each return is logged with the
            // stock read after the addition and a cost of zero.
            if (returnStock) {
                String note = "Nota de crédito " + nc.displayNumber()
                        + " (factura " + nc.invoiceNumber + ")";
                for (CreditNoteItemEntity it : items) {
                    ProductEntity p = app.products.byId(it.productId);
                    if (p == null || p.isService) continue;
                    app.products.addStock(it.productId, it.quantity);
                    app.stock.log(it.productId, it.productName, StockRepo.TYPE_RETURN,
                            it.quantity, app.products.stock(it.productId), 0L,
                            note, inv.id, app.actorName());
                }
            }
            return new Result(nc, items);
        });
    }
}
