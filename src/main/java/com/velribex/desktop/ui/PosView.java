/*
 * Runs the cashier's point-of-sale screen, which turns typed or scanned text into cart lines and
 * then into a saved sale. Search text goes through runSearch on every keystroke and through
 * onSearchEnter on Enter, and both lead to add, which re-reads the product before handing it to
 * CartManager. Every cart action changes the shared static CartManager state first and then calls
 * refreshCart to redraw the table and totals. Charging needs a usable license and an open shift,
 * in that order. Only after the payment dialog returns does it perform the sale, clear the cart,
 * print or open the drawer, and send electronic invoices to the SRI.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.CartManager.CartItem;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.TaxRegime;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.pos.SaleTicket;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.QuoteService;
import com.velribex.desktop.service.SaleService;
import com.velribex.desktop.service.ShiftService;
import com.velribex.desktop.service.SriService;
import com.velribex.desktop.service.UserException;

import java.io.File;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The point-of-sale screen: search + scan field with product results on the left,
 * the cart in the middle, and the totals with the "COBRAR" panel on the right.
 *
 * Keyboard map:
 *   F2 search · F12 charge · F4 quantity · F6 discount · Supr remove ·
 *   Esc clear/cancel · F9 save proforma · F8 open drawer.
 */
public final class PosView implements View {

    /** "2*" / "2x" prefix typed in the search box sets the quantity of the next add. */
    private static final Pattern QTY = Pattern.compile("^(\\d{1,4})\\s*[*xX]\\s*(.*)$");

    /**
     * Shared services reached by every action: products, quotes, sales, shifts, settings, license
     * and SRI.
     */
    private final AppServices app;
    private final CashierPrinter printer;
    private final MainWindow main;

    /**
     * Root layout: the closed-shift banner on top and the body (search and cart in the center,
     * totals and actions on the right) below.
     */
    private final BorderPane root = new BorderPane();
    private final TextField search = new TextField();
    /**
     * Holds at most 80 products per search, because both search calls pass that limit.
     */
    private final ListView<ProductEntity> results = new ListView<>();

    /**
     * Shows CartManager's items. It is reloaded wholesale by refreshCart and never edited
     * directly.
     */
    private final TableView<CartItem> cart = new TableView<>();
    private final Label total = new Label();
    private final Label itemCount = new Label();
    private final Label subtotal = new Label();
    private final Label iva = new Label();
    private final Label saving = new Label();
    private final Label lastSale = new Label();
    /**
     * Banner kept visible only while no shift is open. refreshBanner toggles it.
     */
    private final HBox closedBanner = new HBox(12);

    public PosView(AppServices app, CashierPrinter printer, MainWindow main) {
        this.app = app;
        this.printer = printer;
        this.main = main;
        // The widgets are built once, here. onShow only refreshes their contents.
        build();
    }

    @Override public Node root() { return root; }

    /**
     * Runs each time the screen is shown. It re-runs the current search and reloads the cart so
     * that stock counts and lines changed on other screens appear.
     */
    @Override public void onShow() {
        refreshBanner();
        runSearch(search.getText());
        refreshCart();
        // Deferred with runLater so the focus request runs after the current layout pass, when the
        // field can take focus.
        Platform.runLater(search::requestFocus);
    }

    // ------------------------------------------------------------------ UI --

    private void build() {
        root.getStyleClass().add("pos");

        // Banner shown while the cash box is closed, with a button to open it.
        Label closedText = new Label(
                "La caja está cerrada. Ábrela con el fondo de efectivo para empezar a vender.");
        Button openShift = new Button("Abrir caja");
        openShift.getStyleClass().add("primary");
        // Only opens the shift. No sale is started, and the banner hides itself through
        // refreshBanner inside ensureShift.
        openShift.setOnAction(e -> ensureShift());
        closedBanner.getChildren().addAll(closedText, Fx.spacer(), openShift);
        closedBanner.setAlignment(Pos.CENTER_LEFT);
        closedBanner.getStyleClass().add("banner-warning");

        // ---- left: scan field + product results ---------------------------
        search.setPromptText("Escanea el código o escribe el nombre del producto  (F2)");
        search.getStyleClass().add("search-big");
        // Every keystroke re-queries the product list, so results follow the typed text, minus any
        // quantity prefix.
        search.textProperty().addListener((o, a, b) -> runSearch(b));
        search.setOnAction(e -> onSearchEnter());
        // Down arrow from the search field walks into the results list.
        search.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Moves focus only when there is something to select, and consumes the key so the
            // caret does not also move.
            if (e.getCode() == KeyCode.DOWN && !results.getItems().isEmpty()) {
                results.requestFocus();
                results.getSelectionModel().selectFirst();
                e.consume();
            }
        });

        results.setCellFactory(lv -> new ProductCell());
        results.setPlaceholder(new Label("Sin productos. Créalos en Productos (Ctrl+2)."));
        results.setOnMouseClicked(e -> {
            // Only a primary-button double click adds, so a single click just highlights a row.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                addSelectedResult();
            }
        });
        results.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) { addSelectedResult(); e.consume(); }
        });

        VBox left = new VBox(8, search, results);
        VBox.setVgrow(results, Priority.ALWAYS);
        // Fixed preferred and minimum widths keep the result list readable, while the cart takes
        // the remaining space through HBox grow.
        left.setPrefWidth(430);
        left.setMinWidth(360);

        // ---- center: the cart --------------------------------------------
        cart.setPlaceholder(new Label("Escanea un producto para empezar la venta"));
        cart.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        cart.getColumns().add(col("Producto", 320, i -> i.productName));
        cart.getColumns().add(col("Cant.", 70, i -> String.valueOf(i.quantity)));
        // The unit price shown includes IVA, computed from the stored unit price, the IVA-included
        // flag and the line's rate, so it matches what the customer pays per unit.
        cart.getColumns().add(col("P. unit.", 100, i ->
                Money.format(TaxCalculator.finalUnitPriceCents(i.unitPriceCents, i.priceIncludesIva, i.ivaRate))));
        cart.getColumns().add(col("Desc.", 80, PosView::discountText));
        cart.getColumns().add(col("Total", 110, i -> Money.format(i.totalCents())));
        cart.getStyleClass().add("cart");
        // Double-click a line to change its quantity.
        cart.setRowFactory(tv -> {
            TableRow<CartItem> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // The isEmpty check stops clicks on blank filler rows below the last line from
                // opening the quantity dialog.
                if (e.getClickCount() == 2 && !row.isEmpty()) changeQuantity();
            });
            return row;
        });

        HBox center = new HBox(14, left, cart);
        HBox.setHgrow(cart, Priority.ALWAYS);

        // ---- right: totals + actions -------------------------------------
        total.getStyleClass().add("total-big");
        Label totalCaption = new Label("TOTAL");
        totalCaption.getStyleClass().add("total-caption");

        GridPane breakdown = Fx.form();
        Fx.row(breakdown, 0, "Artículos", itemCount);
        // Subtotal is the sum of the zero-rate and taxed subtotals, both before IVA. IVA is shown
        // separately on the next row.
        Fx.row(breakdown, 1, "Subtotal sin IVA", subtotal);
        Fx.row(breakdown, 2, "IVA", iva);
        Fx.row(breakdown, 3, "Ahorro", saving);
        VBox totals = new VBox(4, totalCaption, total, breakdown);
        totals.getStyleClass().add("totals-card");

        Button charge = bigButton("Cobrar  (F12)", "charge");
        charge.setOnAction(e -> charge());

        Button qty = button("Cantidad (F4)", e -> changeQuantity());
        Button disc = button("Descuento (F6)", e -> discount());
        Button remove = button("Quitar (Supr)", e -> removeLine());
        Button cancel = button("Cancelar venta (Esc)", e -> cancelSale());
        Button drawer = button("Abrir gaveta (F8)", e -> openDrawerNoSale());
        Button quote = button("Proforma (F9)", e -> saveQuote());

        GridPane actions = new GridPane();
        actions.setHgap(8); actions.setVgap(8);
        actions.add(qty, 0, 0); actions.add(disc, 1, 0);
        actions.add(remove, 0, 1); actions.add(drawer, 1, 1);
        actions.add(quote, 0, 2, 2, 1);
        actions.add(cancel, 0, 3, 2, 1);
        // Stretches each button to fill its grid cell, so the two 50% columns give equal-width
        // buttons.
        for (Node n : actions.getChildren()) ((Button) n).setMaxWidth(Double.MAX_VALUE);
        ColumnConstraints half = new ColumnConstraints();
        half.setPercentWidth(50);
        actions.getColumnConstraints().addAll(half, half);

        lastSale.getStyleClass().add("last-sale");
        lastSale.setWrapText(true);

        VBox right = new VBox(14, totals, charge, actions, lastSale);
        right.setPrefWidth(320);
        right.setMinWidth(300);

        BorderPane body = new BorderPane();
        body.setCenter(center);
        body.setRight(right);
        BorderPane.setMargin(right, new Insets(0, 0, 0, 14));

        VBox top = new VBox(closedBanner);

        root.setTop(top);
        root.setCenter(body);
        BorderPane.setMargin(body, new Insets(12, 0, 0, 0));

        // Installed as an event filter on the root, so the shortcuts are handled before the
        // focused child sees the key.
        root.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
        // Fills the totals labels once at build time, so they are not blank before the first
        // onShow.
        refreshCart();
    }

    /** Cashier keyboard map. Bound at the root so it works from any focus. */
    private void onKey(KeyEvent e) {
        switch (e.getCode()) {
            case F2 -> { search.requestFocus(); search.selectAll(); }
            case F12 -> charge();
            case F4 -> changeQuantity();
            case F6 -> discount();
            case F9 -> saveQuote();
            case F8 -> openDrawerNoSale();
            case ESCAPE -> {
                // Escape is two-stage: the first press clears any search text, and only an empty
                // field makes it cancel the whole sale (after a confirmation).
                if (!search.getText().isEmpty()) search.clear();
                else cancelSale();
            }
            case DELETE -> {
                // Supr inside a non-empty search field edits the text, not the cart.
                if (e.getTarget() == search && !search.getText().isEmpty()) return;
                removeLine();
            }
            default -> { return; }
        }
        e.consume();
    }

    // --------------------------------------------------------------- search --

    private void runSearch(String text) {
        // Null text becomes an empty term. The quantity prefix is cut off before searching, so
        // "3*cola" searches for "cola".
        String term = text == null ? "" : text.trim();
        Matcher m = QTY.matcher(term);
        if (m.matches()) term = m.group(2);
        // Copied into a final local because the lambda passed to Fx.safe needs an effectively
        // final variable.
        final String t = term;
        Fx.safe(() -> results.getItems().setAll(app.products.search(t, 80)));
    }

    /** Enter in the scan field: exact code → add (the scanner case);
     *  a single match by name → add; several → focus the list to choose. */
    private void onSearchEnter() {
        String text = search.getText() == null ? "" : search.getText().trim();
        int qty = 1;
        Matcher m = QTY.matcher(text);
        // The first group is one to four digits. "12x45" is read as quantity 12 of term "45", and
        // "0*cola" gives 0, which the next line raises to 1.
        if (m.matches()) { qty = Integer.parseInt(m.group(1)); text = m.group(2).trim(); }
        if (qty <= 0) qty = 1;
        // When only a prefix such as "3*" was typed, the remaining text is empty. The highlighted
        // result is then added, and addSelectedResult re-reads the same prefix to get the quantity
        // 3.
        if (text.isEmpty()) {
            // Empty Enter adds the highlighted result.
            if (!results.getItems().isEmpty() && results.getSelectionModel().getSelectedItem() != null) {
                addSelectedResult();
            }
            return;
        }
        final int q = qty;
        final String term = text;
        Fx.safe(() -> {
            // An exact code match is tried first, so a scanned barcode is added at once even if
            // its digits also match other products by name.
            ProductEntity exact = app.products.byCode(term);
            if (exact != null) { add(exact, q); return; }
            List<ProductEntity> found = app.products.search(term, 80);
            if (found.size() == 1) {
                add(found.get(0), q);
            } else if (found.isEmpty()) {
                main.status("No encontré \"" + term + "\". Revisa el código o créalo en Productos.");
                // Selecting the text lets the next scan or typed word replace the failed term
                // directly.
                search.selectAll();
            } else {
                // Shows exactly the matches found for Enter, which replaces whatever the live
                // search last displayed.
                results.getItems().setAll(found);
                results.requestFocus();
                results.getSelectionModel().selectFirst();
                main.status("Hay " + found.size() + " productos: elige con las flechas y Enter.");
            }
        });
    }

    /** Double-click / Enter inside the results list. */
    private void addSelectedResult() {
        ProductEntity p = results.getSelectionModel().getSelectedItem();
        if (p == null) return;
        int qty = 1;
        Matcher m = QTY.matcher(search.getText() == null ? "" : search.getText().trim());
        // The quantity prefix still in the search box applies here too, and Math.max turns a typed
        // 0 into 1.
        if (m.matches()) qty = Math.max(1, Integer.parseInt(m.group(1)));
        final int q = qty;
        Fx.safe(() -> add(p, q));
    }

    /**
     * Re-reads the product by id so the stock check uses current data rather than the possibly
     * stale row in the result list. A deleted product or a rejected stock check ends with a
     * UserException, and the cart is left unchanged.
     */
    private void add(ProductEntity product, int qty) throws Exception {
        ProductEntity fresh = app.products.byId(product.id);
        if (fresh == null) throw new UserException("El producto ya no existe.");
        switch (CartManager.addProduct(fresh, qty)) {
            case OUT_OF_STOCK -> throw new UserException("\"" + fresh.name + "\" no tiene stock.");
            case EXCEEDS_STOCK -> throw new UserException(
                    "Solo hay " + fresh.stock + " de \"" + fresh.name + "\" en stock.");
            default -> {}
        }
        // Clearing the field also fires the text listener, which re-runs an empty search and
        // refreshes the result list.
        search.clear();
        refreshCart();
        // Selects the product's line after the refresh, so that F4 or F6 next acts on the item
        // just scanned.
        selectLine(fresh.id);
        search.requestFocus();
    }

    // ----------------------------------------------------------------- cart --

    private void refreshCart() {
        cart.getItems().setAll(CartManager.getCartItems());
        // refresh() forces cells to redraw, because the same CartItem objects may have changed
        // quantity or discount in place.
        cart.refresh();
        CartManager.Totals t = CartManager.calculateTotals();
        int units = 0;
        // Counts units, not lines. Two lines with quantities 2 and 1 show "3 unidades".
        for (CartItem i : CartManager.getCartItems()) units += i.quantity;
        total.setText(Money.format(t.totalCents));
        itemCount.setText(units + (units == 1 ? " unidad" : " unidades"));
        subtotal.setText(Money.format(t.subtotal0Cents + t.subtotalTaxedCents));
        iva.setText(Money.format(t.ivaCents));
        // A zero saving shows an em dash instead of a zero amount.
        saving.setText(t.savingCents > 0 ? Money.format(t.savingCents) : "—");
    }

    /**
     * Selects the first cart line with this product id and scrolls it into view. If no line
     * matches (for example after a removal), nothing is selected.
     */
    private void selectLine(long productId) {
        for (int i = 0; i < cart.getItems().size(); i++) {
            if (cart.getItems().get(i).productId == productId) {
                cart.getSelectionModel().select(i);
                cart.scrollTo(i);
                return;
            }
        }
    }

    /**
     * Falls back to the last cart line when nothing is selected, so quantity and discount
     * shortcuts act on the most recent line by default. Returns null only for an empty cart.
     */
    private CartItem selected() {
        CartItem item = cart.getSelectionModel().getSelectedItem();
        if (item == null && !cart.getItems().isEmpty()) {
            item = cart.getItems().get(cart.getItems().size() - 1);
        }
        return item;
    }

    private void changeQuantity() {
        CartItem item = selected();
        if (item == null) return;
        int q = Fx.askInt("Cantidad", "Cantidad de " + item.productName + ":", item.quantity, false);
        // Integer.MIN_VALUE is how Fx.askInt reports a cancelled dialog, so nothing changes.
        if (q == Integer.MIN_VALUE) return;
        // Only EXCEEDS_STOCK is reported. The cart is refreshed in every case to show whatever
        // quantity CartManager kept.
        if (CartManager.setQuantity(item.productId, q) == CartManager.AddResult.EXCEEDS_STOCK) {
            Fx.warn("Solo hay " + item.stockAvailable + " en stock.");
        }
        refreshCart();
        selectLine(item.productId);
        search.requestFocus();
    }

    private void discount() {
        CartItem item = selected();
        if (item == null) return;
        // Checked before the prompt appears, so a cashier the guard turns away never sees the
        // discount dialog.
        if (!Guard.discount(app)) return;
        String s = Fx.ask("Descuento",
                "Descuento para " + item.productName
                        + "\nEscribe 10% (porcentaje) o 0.50 (dólares). 0 para quitarlo:", "");
        if (s == null) return;
        Fx.safe(() -> {
            // Spaces are removed, so "10 %" and "0. 50" are read as "10%" and "0.50".
            String t = s.trim().replace(" ", "");
            // Discount types passed to CartManager: none removes the discount, a percentage goes in
            // basis points, a fixed amount in cents.
            if (t.isEmpty() || t.equals("0")) {
                CartManager.setDiscount(item.productId, TaxCalculator.DISCOUNT_NONE, 0L);
            } else if (t.endsWith("%")) {
                double pct;
                // A comma decimal separator is accepted: "12,5%" gives 12.5.
                try { pct = Double.parseDouble(t.substring(0, t.length() - 1).replace(',', '.')); }
                catch (NumberFormatException e) { throw new UserException("Porcentaje no válido."); }
                // The accepted range is above 0 up to 100 inclusive. With the 0.01 multiplier,
                // 12.5% becomes 1250 basis points after rounding.
                if (pct <= 0 || pct > 100) throw new UserException("El porcentaje debe estar entre 0 y 100.");
                CartManager.setDiscount(item.productId, TaxCalculator.DISCOUNT_PERCENT,
                        Math.round(pct * 100)); // basis points
            } else {
                long cents;
                try { cents = Money.parseToCents(t); }
                catch (NumberFormatException e) { throw new UserException("Valor no válido. Ejemplos: 10% o 0.50"); }
                // Any text without a trailing % is treated as a fixed amount, converted to cents
                // by Money.parseToCents.
                CartManager.setDiscount(item.productId, TaxCalculator.DISCOUNT_AMOUNT, cents);
            }
        });
        // Runs after Fx.safe whether or not the discount was accepted, so the table always matches
        // CartManager.
        refreshCart();
        selectLine(item.productId);
        search.requestFocus();
    }

    /**
     * Unlike quantity and discount, removal uses no last-line fallback: a line must be selected
     * explicitly.
     */
    private void removeLine() {
        CartItem item = cart.getSelectionModel().getSelectedItem();
        if (item == null) return;
        CartManager.removeProduct(item.productId);
        refreshCart();
        search.requestFocus();
    }

    private void saveQuote() {
        if (CartManager.isEmpty()) {
            Fx.info("Agrega productos al carrito y luego toca Proforma.");
            return;
        }
        QuoteDialog.Result r = QuoteDialog.ask(app);
        if (r == null) return;
        Fx.safe(() -> {
            // The quote is built from a snapshot of the cart, and its PDF is generated before the
            // cashier is asked anything.
            QuoteService.Quote q = app.quotes.create(CartManager.snapshot(), r.customer, r.validDays, r.note);
            File pdf = new RideService(app).quotePdf(q.id);
            main.status("Proforma " + q.displayNumber() + " guardada.");
            // Ask before emptying the cart after saving a proforma.
            if (Fx.confirm("Proforma " + q.displayNumber() + " guardada por "
                    + Money.format(q.totalCents) + ".\n\n¿Vaciar el carrito? "
                    + "(la puedes facturar después desde Proformas)")) {
                CartManager.clearCart();
                // Drops the cart's link to a proforma, so a later charge does not preset its
                // customer or mark it invoiced.
                app.quotes.forgetCart();
                refreshCart();
            }
            // The PDF is opened whether or not the cart was emptied.
            RideService.open(pdf);
        });
        search.requestFocus();
    }

    private void cancelSale() {
        if (CartManager.isEmpty()) return;
        if (!Fx.confirm("¿Cancelar esta venta? Se quitan todos los productos.")) return;
        CartManager.clearCart();
        // Forgetting the proforma link matters here too: without it, a later sale could be tied to
        // the cancelled proforma.
        app.quotes.forgetCart();
        refreshCart();
        search.requestFocus();
    }

    // ------------------------------------------------------ shift ergonomics --

    private void refreshBanner() {
        boolean closed = currentShiftOrNull() == null;
        closedBanner.setVisible(closed);
        // Managed is toggled together with visible so the hidden banner takes no layout space.
        closedBanner.setManaged(closed);
    }

    private ShiftService.Shift currentShiftOrNull() {
        // Any failure while reading the shift is treated as "no shift open", which shows the
        // banner and makes ensureShift ask for a float.
        try { return app.shifts.current(); } catch (Exception e) { return null; }
    }

    /** Shift is open already, or ask for the drawer float right now and open it. */
    private boolean ensureShift() {
        if (currentShiftOrNull() != null) return true;
        long opening = Fx.askMoney("Abrir caja",
                "Fondo de caja (efectivo con el que empieza el turno):", 0);
        if (opening < 0) return false;
        boolean ok = Fx.safe(() -> app.shifts.open(opening));
        // The header and banner are refreshed even when opening failed, so they show the real
        // shift state.
        main.refreshHeader();
        refreshBanner();
        if (ok) main.status("Caja abierta con " + Money.format(opening) + " de fondo.");
        return ok;
    }

    // --------------------------------------------------------------- charge --

    private void charge() {
        if (CartManager.isEmpty()) return;
        if (!app.license.canUse()) {
            // Without a usable license, offer the activation dialog first.
            LicenseDialog.show(app, false);
            main.refreshLicense();
            // The license is checked again after the dialog, because the cashier may have closed
            // it without activating.
            if (!app.license.canUse()) return;
        }
        if (!ensureShift()) return;

        CartManager.Totals t = CartManager.calculateTotals();
        // If this cart was loaded from a proforma, suggest its customer.
        CustomerRepo.Customer preset = null;
        try {
            // A non-zero inCart id means the cart came from a proforma. Failing to load that
            // proforma only means no customer is preselected.
            if (app.quotes.inCart() != 0) {
                preset = app.quotes.customer(app.quotes.byId(app.quotes.inCart()));
            }
        } catch (Exception ignored) { /* no preset */ }

        PaymentDialog.Result r = PaymentDialog.show(app, t.totalCents, preset);
        if (r == null) { search.requestFocus(); return; }

        Fx.safe(() -> {
            SaleService.Result sale = app.sales.performSale(r.customer, r.payment, CartManager.snapshot());
            // The cart is consumed: close the proforma it came from (if any).
            app.quotes.markInvoiced(sale.invoice.id);
            CartManager.clearCart();
            refreshCart();
            // Re-runs an empty search so result rows show stock after the sale.
            runSearch("");

            // Cash sales open the drawer, if enabled.
            boolean cash = PaymentMethods.CASH.equals(sale.invoice.paymentMethod);
            // Only the cash payment method counts as cash here. The drawer flag is passed into
            // print so the ticket and the drawer go out together.
            boolean drawer = cash && app.settings.getBool(Settings.DRAWER_ON_CASH, true);
            // With auto print on, the drawer request travels with the ticket. Without auto print,
            // a cash sale still opens the drawer on its own. No printer configured means neither
            // happens.
            if (app.settings.getBool(Settings.AUTO_PRINT, true) && printer.isConfigured()) {
                printer.print(SaleTicket.build(app.settings, printer.paper(), sale.invoice, sale.items, false),
                        drawer, "Velribex - venta " + sale.invoice.displayNumber(),
                        msg -> Platform.runLater(() -> Fx.warn(msg)));
            } else if (drawer && printer.isConfigured()) {
                printer.openDrawer(msg -> Platform.runLater(() -> main.status(msg)));
            }

            String text = "Venta N° " + sale.invoice.displayNumber()
                    + " · " + Money.format(sale.invoice.totalCents);
            // Change is shown only when a received amount was recorded. For example, 20.00
            // received on a 17.50 total shows the stored changeCents.
            if (sale.invoice.amountReceivedCents > 0) {
                text += "\nVUELTO: " + Money.format(sale.invoice.changeCents);
            }
            lastSale.setText(text);
            main.status("Venta guardada: " + sale.invoice.displayNumber());

            if (sale.invoice.isElectronic()) {
                main.status("Factura " + sale.invoice.displayNumber() + " guardada. Enviando al SRI…");
                // The send result comes back through a callback, which is moved onto the JavaFX
                // thread. A null invoice leaves the status bar untouched.
                app.sri.sendNow(sale.invoice.id, inv -> Platform.runLater(() -> {
                    if (inv == null) return;
                    main.status("Factura " + inv.displayNumber() + ": "
                            + SriService.statusLabel(inv)
                            + (inv.sriMessage != null && inv.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                            ? " — " + inv.sriMessage : ""));
                }));
            }
        });
        search.requestFocus();
    }

    private void openDrawerNoSale() {
        // An open shift is needed first, because the drawer opening is recorded as a move on that
        // shift.
        if (!ensureShift()) return;
        if (!Guard.owner(app, "abrir la gaveta sin venta")) return;
        String reason = Fx.ask("Abrir gaveta", "¿Por qué se abre la gaveta sin venta? (queda registrado)", "");
        if (reason == null) return;
        // The drawer move is logged with a zero amount and the reason. The drawer opens only if
        // that record was saved.
        if (Fx.safe(() -> app.shifts.addMove(ShiftService.MOVE_DRAWER, 0L, reason))) {
            printer.openDrawer(msg -> Platform.runLater(() -> Fx.warn(msg)));
            main.status("Gaveta abierta: " + reason);
        }
        search.requestFocus();
    }

    // ---------------------------------------------------------------- helpers --

    private static String discountText(CartItem i) {
        // A zero value or the none type gives an empty cell. Percent values are basis points: 1000
        // shows "10%" and 1250 shows "12.5%". Amounts show as a negative money value.
        if (i.discountValue <= 0 || i.discountType == TaxCalculator.DISCOUNT_NONE) return "";
        if (i.discountType == TaxCalculator.DISCOUNT_PERCENT) {
            long bp = i.discountValue; // basis points
            return (bp % 100 == 0 ? String.valueOf(bp / 100) : String.valueOf(bp / 100.0)) + "%";
        }
        return "-" + Money.format(i.discountValue);
    }

    private static TableColumn<CartItem, String> col(String title, double width,
                                                     Function<CartItem, String> f) {
        TableColumn<CartItem, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        c.setSortable(false);
        // Each cell value is computed from the CartItem when the cell asks for it, so the table's
        // refresh() picks up in-place changes.
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        // All columns except the product name are right-aligned, which fits numbers and money.
        if (!"Producto".equals(title)) c.getStyleClass().add("align-right");
        return c;
    }

    /**
     * Builds the small action buttons with their handler attached.
     */
    private static Button button(String text, EventHandler<ActionEvent> h) {
        Button b = new Button(text);
        b.setOnAction(h);
        // The scan field must always keep keyboard focus.
        b.setFocusTraversable(false);
        return b;
    }

    /**
     * Builds the full-width primary button. It carries no handler, so callers attach one.
     */
    private static Button bigButton(String text, String style) {
        Button b = new Button(text);
        b.getStyleClass().addAll("primary", style);
        b.setMaxWidth(Double.MAX_VALUE);
        b.setFocusTraversable(false);
        return b;
    }

    /** One product in the search results: name (big), code + stock, price. */
    private static final class ProductCell extends ListCell<ProductEntity> {
        @Override protected void updateItem(ProductEntity p, boolean empty) {
            super.updateItem(p, empty);
            if (empty || p == null) { setGraphic(null); setText(null); return; }
            Label name = new Label(p.name);
            name.getStyleClass().add("result-name");
            String code = p.code == null ? "" : p.code;
            String stock = p.isService ? "servicio" : "stock " + p.stock;
            Label meta = new Label((code.isEmpty() ? "" : code + " · ") + stock);
            // Only physical products with zero or negative stock get the out-of-stock style.
            // Services never do.
            meta.getStyleClass().add((!p.isService && p.stock <= 0) ? "result-meta-out" : "result-meta");
            long price = TaxCalculator.finalUnitPriceCents(
                    p.priceCents, p.priceIncludesIva, TaxRegime.effectiveRate(p.ivaRate));
            Label priceLabel = new Label(Money.format(price));
            priceLabel.getStyleClass().add("result-price");
            VBox left = new VBox(2, name, meta);
            HBox row = new HBox(10, left, Fx.spacer(), priceLabel);
            row.setAlignment(Pos.CENTER_LEFT);
            setText(null);
            setGraphic(row);
        }
    }
}
