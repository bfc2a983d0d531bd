package com.velribex.desktop.service;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.StaffSession;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.sri.AccessKey;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.db.StockRepo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Cobra ventas y anula facturas. */
public final class SaleService {

    private final AppServices app;

    /** Datos del cobro. receivedCents en 0 = no importa el vuelto. */
    public static final class Payment {
        public String method = PaymentMethods.CASH;
        /** Efectivo que entregó el cliente. */
        public long receivedCents;
    }

    /** Devolución del cobro: lo que se guardó y el desglose de cada línea. */
    public static final class Result {
        public final InvoiceEntity invoice;
        public final List<InvoiceItemEntity> items;
        Result(InvoiceEntity invoice, List<InvoiceItemEntity> items) {
            this.invoice = invoice;
            this.items = items;
        }
    }

    public static final String DEVICE_SERIES = "PC1";

    SaleService(AppServices app) { this.app = app; }

    public Result performSale(CustomerRepo.Customer customer, Payment payment,
                              List<CartManager.CartItem> items) throws SQLException {
        return performSale(customer, payment, items, null);
    }

    /** Opciones extra del cobro que no vienen del carrito ni del cobro. */
    public static final class SaleOptions {
        /** Propina; entra al total que se cobra. */
        public long tipCents;
        /** Con orden: el stock ya salió, no se vuelve a descontar. */
        public String orderSyncId;
    }

    /**
     * Cierra la venta. Rechaza lo inválido antes de tocar la base, y de ahí en
     * más todo entra a la transacción así que un fallo no deja facturas a
     * medias ni stock descontado.
     *
     * @throws UserException si la venta no se puede completar
     */
    public Result performSale(CustomerRepo.Customer customer, Payment payment,
                              List<CartManager.CartItem> items, SaleOptions opts) throws SQLException {
        // The checks before the transaction reject a bad sale without touching the database. An
        // empty or null cart never reaches the stock or invoice code.
        if (items == null || items.isEmpty())
            throw new UserException("No hay productos en la venta.");

        // A negative tip is clamped to 0, so a tip can never lower the amount charged.
        long tip = opts == null ? 0 : Math.max(0, opts.tipCents);
        boolean fromOrder = opts != null && opts.orderSyncId != null;
        // La propina entra al total que se cobra.
        CartManager.Totals preview = CartManager.calculateTotals(items);
        // Example: a cart total of 1000 plus a tip of 150 gives 1150 charged. This is the amount
        // checked against the cash received and the final-consumer limit.
        long charged = preview.totalCents + tip;

        // A null payment counts as cash, matching the "01" stored as the payment method further
        // down.
        boolean cash = payment == null || PaymentMethods.CASH.equals(payment.method);
        // A received amount of 0 skips the check, and non-cash methods are never checked.
        if (cash && payment != null && payment.receivedCents > 0
                && payment.receivedCents < charged)
            throw new UserException("El efectivo recibido es menor que el total a pagar.");

        boolean allowNoStock = app.settings.getBool(Settings.ALLOW_NO_STOCK, false);
        SriConfig sri = app.sri.config();
        boolean finalConsumer = customer == null
                || DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(customer.idType);
        // The limit is compared with the charged amount including the tip, so a tip alone can push
        // a final-consumer sale over it.
        if (sri.enabled && finalConsumer && charged >= sri.consumidorFinalLimitCents())
            throw new UserException("Desde " + Money.format(sri.consumidorFinalLimitCents())
                    + " la factura debe llevar los datos del cliente"
                    + " (cédula, RUC o pasaporte).");
        // Read before the transaction; it is 0 when no shift is open.
        long shiftId = app.shifts.currentShiftId();

        return app.db.tx(db -> {
            Long customerId = null;
            if (!finalConsumer)
                customerId = app.customers.upsert(customer);

            // Descuenta antes del desglose final: si un producto no alcanza, se
            // aborta todo y el rollback devuelve el stock de lo ya descontado.
            for (CartManager.CartItem it : items)
                if (!fromOrder && !it.isService
                        && !app.products.decrementStock(it.productId, it.quantity, allowNoStock))
                    throw new UserException("No hay stock suficiente de " + it.productName + ".");

            // Totals are recomputed inside the transaction from the same cart, and these are the
            // values stored.
            CartManager.Totals totals = CartManager.calculateTotals(items);

            InvoiceEntity invoice = new InvoiceEntity();
            invoice.deviceSeries = app.cloud.series();
            invoice.originDevice = app.cloud.deviceId();
            // The next number is taken inside the transaction as the highest in this series plus
            // one.
            invoice.sequential = app.invoices.maxSequential(invoice.deviceSeries) + 1;
            invoice.createdAt = System.currentTimeMillis();
            invoice.customerId = customerId;

            if (finalConsumer) {
                invoice.clientIdType = DocumentValidator.TYPE_CONSUMIDOR_FINAL;
                invoice.clientDocument = DocumentValidator.CONSUMIDOR_FINAL_DOC;
                invoice.clientName = DocumentValidator.CONSUMIDOR_FINAL_NAME;
            } else {
                invoice.clientIdType = customer.idType;
                invoice.clientDocument = customer.document;
                invoice.clientName = customer.name;
                invoice.clientEmail = InventoryService.blankToNull(customer.email);
                invoice.clientPhone = InventoryService.blankToNull(customer.phone);
                invoice.clientAddress = InventoryService.blankToNull(customer.address);
            }

            invoice.subtotal0Cents = totals.subtotal0Cents;
            invoice.subtotalTaxedCents = totals.subtotalTaxedCents;
            invoice.ivaCents = totals.ivaCents;
            // The stored total includes the tip, while the subtotals and IVA do not.
            invoice.totalCents = totals.totalCents + tip;
            invoice.tipCents = tip;
            invoice.orderSyncId = fromOrder ? opts.orderSyncId : null;
            invoice.discountCents = totals.discountCents;
            invoice.paymentMethod = payment != null ? payment.method : PaymentMethods.CASH;
            if (cash && payment != null && payment.receivedCents > 0) {
                invoice.amountReceivedCents = payment.receivedCents;
                // Example: 2000 received against a total of 1150 leaves 850 change.
                invoice.changeCents = payment.receivedCents - invoice.totalCents;
            }
            invoice.status = InvoiceEntity.STATUS_ACTIVE;
            invoice.sellerId = StaffSession.actorId();
            invoice.sellerName = app.actorName();

            if (sri.enabled) {
                invoice.sriStatus = InvoiceEntity.SRI_PENDING;
                invoice.sriSeries = sri.series();
                invoice.sriEnvironment = sri.environment;
                // Never below the configured starting number, even when no invoices exist yet in
                // this series and environment.
                invoice.sriSequential = Math.max(sri.startSequential,
                        app.invoices.maxSriSequential(invoice.sriSeries,
                                sri.environment) + 1);
                invoice.sriMessage = "Por enviar al SRI";
                // Without a valid RUC the invoice is still saved, but it has no access key.
                if (DocumentValidator.isValidRuc(sri.ruc)) {
                    invoice.sriAccessKey = AccessKey.build(invoice.createdAt,
                            AccessKey.COD_FACTURA,
                            sri.ruc,
                            sri.environment,
                            sri.estab,
                            sri.ptoEmi,
                            invoice.sriSequential,
                            AccessKey.numericCode(invoice.sriSequential,
                                    invoice.createdAt));
                }
            }

            app.invoices.insert(invoice, shiftId);

            List<InvoiceItemEntity> lines = new ArrayList<>();
            for (CartManager.CartItem ci : items) {
                InvoiceItemEntity item = new InvoiceItemEntity();
                // Copia la matemática exacta del desglose que vio el cajero.
                TaxCalculator.Line line = ci.line();

                item.invoiceId = invoice.id;
                item.productId = ci.productId;
                item.productCode = ci.productCode;
                item.productName = ci.productName;
                item.quantity = ci.quantity;
                item.unitPriceCents = ci.unitPriceCents;
                item.priceIncludesIva = ci.priceIncludesIva;
                item.unitPriceMicros = line.unitPriceMicros;
                item.ivaRate = ci.ivaRate;
                item.unitCostCents = ci.costCents;
                item.grossSubtotalCents = line.grossSubtotalCents;
                item.discountCents = line.discountCents;
                // The discount type and value are stored only when both are set. Otherwise both
                // are saved as 0, while the discount amount still comes from the line.
                boolean hasDiscount = ci.discountValue > 0
                        && ci.discountType != TaxCalculator.DISCOUNT_NONE;
                item.discountType = hasDiscount ? ci.discountType : TaxCalculator.DISCOUNT_NONE;
                item.discountValue = hasDiscount ? ci.discountValue : 0;
                item.subtotalCents = line.subtotalCents;
                item.ivaCents = line.ivaCents;
                item.totalCents = line.totalCents;
                app.invoices.insertItem(item);
                lines.add(item);
            }

            String note = (invoice.isElectronic() ? "Factura " : "Venta N° ")
                    + invoice.displayNumber();
            for (CartManager.CartItem ci : items) {
                // Sales from an order skip both the stock log and the recipe consumption.
                if (fromOrder) continue; // el inventario ya se movió con la orden
                // El servicio no descuenta ni loguea; la receta sí se consume.
                if (!ci.isService)
                    app.stock.log(ci.productId, ci.productName, StockRepo.TYPE_SALE,
                            -ci.quantity, app.products.stock(ci.productId), 0, note,
                            invoice.id, app.actorName());
                // This runs for services too. Only the product's own stock is skipped for
                // services.
                RecipeStock.consumeRecipe(app, ci.productName, ci.recipeSpec,
                        ci.quantity, note, invoice.id);
            }

            return new Result(invoice, lines);
        });
    }

    /**
     * Decide si una factura puede anularse sin tocar la base, para que la UI
     * pueda preguntar antes de pedir el motivo.
     *
     * <p>El SRI no permite anular ni emitir nota de crédito a una factura a
     * CONSUMIDOR FINAL ya autorizada.
     *
     * @return el motivo del bloqueo, o {@code null} si la anulación procede.
     */
    public static String annulBlockReason(InvoiceEntity invoice) {
        if (invoice == null) return "La venta no existe.";
        if (invoice.isAnnulled()) return "Esta venta ya está anulada.";
        if (invoice.isElectronic()
                && invoice.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                && DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(invoice.clientIdType)) {
            return "Esta factura a CONSUMIDOR FINAL ya está autorizada por el SRI.\n\n"
                    + "El SRI no permite anularla ni corregirla con nota de crédito, "
                    + "así que queda como una venta válida.";
        }
        return null;
    }

    public void annul(long invoiceId, String reason) throws SQLException {
        app.db.tx(db -> {
            InvoiceEntity inv = app.invoices.byId(invoiceId);
            if (inv == null) throw new UserException("La venta no existe.");
            String blocked = annulBlockReason(inv);
            // An already-annulled invoice is not rejected here, so the annul call below reports it
            // with its own message.
            if (blocked != null && !inv.isAnnulled()) throw new UserException(blocked);
            if (!app.invoices.annul(invoiceId, InventoryService.blankToNull(reason), app.actorName()))
                throw new UserException("Esta venta ya estaba anulada.");

            // Las ventas que vinieron de una orden no descontaron stock al
            // registrarse, así que no se devuelve nada.
            if (inv.orderSyncId != null) return null;

            String note = "Anulación venta N° " + inv.displayNumber();
            for (InvoiceItemEntity item : app.invoices.items(invoiceId)) {
                ProductEntity prod = app.products.byId(item.productId);
                // A product that no longer exists gets nothing back, neither stock nor recipe.
                if (prod == null) continue;
                // Se devuelve la receta actual del producto, no una copia de la
                // que se gastó en la venta.
                if (!prod.isService) {
                    // The quantity sold is added back, and the balance is logged after it is
                    // restored.
                    app.products.addStock(item.productId, item.quantity);
                    app.stock.log(item.productId, item.productName,
                            StockRepo.TYPE_ANNUL, item.quantity,
                            app.products.stock(item.productId), 0, note, invoiceId,
                            app.actorName());
                }
                RecipeStock.restoreRecipe(app, item.productName, prod.recipeSpec,
                        item.quantity, StockRepo.TYPE_ANNUL, note, invoiceId);
            }
            return null;
        });
    }
}
