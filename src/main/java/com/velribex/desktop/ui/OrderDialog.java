/*
 * Shows one restaurant order, keyed by orderSyncId, in a window-modal stage. A searchable,
 * category-filtered product grid on the left adds items, and a table on the right lists the
 * order's items with their kitchen status and the bill totals. Most actions call app.restaurant
 * and then refresh(), which reloads the order and its items from the repository and closes the
 * window once the order is missing or no longer open. Charging runs in a fixed order: a license
 * check, opening a cash shift if none is open, a mode picker, PaymentDialog, the restaurant
 * charge, and then printing or opening the drawer.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.ProductOptions;
import com.velribex.desktop.db.RestaurantRepo;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.pos.RestaurantTickets;
import com.velribex.desktop.pos.SaleTicket;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.RestaurantService;
import com.velribex.desktop.service.SaleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The table-side POS. A split layout on one screen: the ordering menu on the left, the order being
 * built on the right. Tapping a menu item adds it (products with modifiers prompt first). From here
 * the order is sent to the kitchen, pre-billed, charged, moved to another table or cancelled.
 */
public final class OrderDialog {

    private final AppServices app;
    private final CashierPrinter printer;
    private final MainWindow main;
    /**
     * Key passed to every repository and service call; the dialog keeps no order object and
     * re-reads the order through order() each time it needs it.
     */
    private final String orderSyncId;

    private final Stage stage = new Stage();
    private final Label title = new Label();
    private final Label info = new Label();
    private final TableView<RestaurantRepo.Item> table = new TableView<>();
    private final Label totals = new Label();
    private final FlowPane menu = new FlowPane(10, 10);
    private final FlowPane categories = new FlowPane(8, 8);
    private final TextField search = new TextField();
    /**
     * Null means no category filter; the category buttons set it and loadMenu reads it on every
     * rebuild.
     */
    private String category;

    private OrderDialog(AppServices app, CashierPrinter printer, MainWindow main, String orderSyncId) {
        this.app = app;
        this.printer = printer;
        this.main = main;
        this.orderSyncId = orderSyncId;
    }

    /**
     * Returns only after the window closes, because show() ends with showAndWait.
     */
    public static void open(AppServices app, CashierPrinter printer, MainWindow main, String orderSyncId) {
        new OrderDialog(app, printer, main, orderSyncId).show();
    }

    private void show() {
        // ---------------------------------------------------------------- menu (left)
        search.setPromptText("Buscar plato o bebida…");
        // Every change to the search text rebuilds the whole menu grid from a fresh product
        // search.
        search.textProperty().addListener((o, a, b) -> loadMenu());
        ScrollPane menuScroll = new ScrollPane(menu);
        menuScroll.setFitToWidth(true);
        menu.setPadding(new Insets(4));
        VBox left = new VBox(10, search, categories, menuScroll);
        VBox.setVgrow(menuScroll, Priority.ALWAYS);
        left.setPrefWidth(560);

        // ---------------------------------------------------------------- order (right)
        title.getStyleClass().add("total-medium");
        info.getStyleClass().add("hint");

        // Each column is read-only text computed from the item by col(), so a refresh that
        // replaces the items redraws every cell.
        TableColumn<RestaurantRepo.Item, String> q = col("Cant.", 60, it -> String.valueOf(it.quantity));
        TableColumn<RestaurantRepo.Item, String> n = col("Plato", 280,
                it -> it.fullName() + (it.note != null ? "  · " + it.note : ""));
        TableColumn<RestaurantRepo.Item, String> s = col("Estado", 110, OrderDialog::kitchenLabel);
        TableColumn<RestaurantRepo.Item, String> t = col("Total", 90,
                it -> Money.format(it.unitPriceCents * it.quantity));
        table.getColumns().setAll(List.of(q, n, s, t));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("Toca un plato del menú para agregarlo"));

        Button plus = new Button("+1");
        plus.setOnAction(e -> changeQty(1));
        Button minus = new Button("−1");
        minus.setOnAction(e -> changeQty(-1));
        Button remove = new Button("Quitar plato");
        remove.getStyleClass().add("danger");
        // Does nothing without a selected row; plates still in K_NEW can be removed without the
        // owner check.
        remove.setOnAction(e -> {
            var it = table.getSelectionModel().getSelectedItem();
            if (it == null) return;
            // Plates already past "pending" need the owner's approval to be removed
            if (it.kitchenStatus != RestaurantRepo.K_NEW
                    && !Guard.owner(app, "quitar un plato que ya está en cocina")) return;
            // The table reloads only when Fx.safe returns true for the cancellation.
            if (Fx.safe(() -> app.restaurant.cancelItem(it.id))) refresh();
        });
        HBox itemActions = new HBox(8, plus, minus, remove);

        // F5, F12 and Esc in the scene key handler trigger the same actions as these buttons.
        Button kitchen = ProductsView.primary("Enviar a cocina (F5)", e -> sendKitchen());
        Button bill = new Button("Precuenta");
        bill.setOnAction(e -> preBill());
        Button charge = new Button("Cobrar (F12)");
        charge.getStyleClass().add("success");
        charge.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        charge.setOnAction(e -> charge());
        Button move = new Button("Cambiar de mesa");
        move.setOnAction(e -> moveTable());
        Button cancel = new Button("Cancelar cuenta");
        cancel.setOnAction(e -> cancelOrder());
        Button close = new Button("Cerrar (Esc)");
        close.setOnAction(e -> stage.close());

        FlowPane actions = new FlowPane(8, 8, kitchen, bill, charge, move, cancel, close);
        VBox right = new VBox(10, title, info, table, itemActions, totals, actions);
        VBox.setVgrow(table, Priority.ALWAYS);
        right.setPrefWidth(620);
        totals.getStyleClass().add("total-medium");

        HBox body = new HBox(16, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        BorderPane root = new BorderPane(body);
        root.setPadding(new Insets(16));
        root.getStyleClass().add("content");

        Scene scene = new Scene(root, 1240, 760);
        scene.getStylesheets().add(OrderDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.F5) sendKitchen();
            else if (e.getCode() == KeyCode.F12) charge();
            else if (e.getCode() == KeyCode.ESCAPE) stage.close();
        });
        stage.setScene(scene);
        // Owner and modality must be set before the stage is first shown, or JavaFX throws
        // IllegalStateException.
        stage.initOwner(Fx.ownerWindow());
        stage.initModality(Modality.WINDOW_MODAL);

        // Categories and menu tiles are built before the first refresh fills the order table,
        // title and totals.
        loadCategories();
        loadMenu();
        refresh();
        // Deferred with runLater because showAndWait blocks; the focus request runs once the
        // window is up.
        Platform.runLater(search::requestFocus);
        stage.showAndWait();
    }

    /**
     * The cell value factory wraps the computed string in a new property for each cell request, so
     * values are never edited in place.
     */
    private static TableColumn<RestaurantRepo.Item, String> col(String name, double w,
                                                                Function<RestaurantRepo.Item, String> f) {
        TableColumn<RestaurantRepo.Item, String> c = new TableColumn<>(name);
        c.setPrefWidth(w);
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        return c;
    }

    /**
     * Paid is checked before kitchen status. For example, a paid item in K_SENT shows "Cobrado",
     * and an unpaid one shows "En cocina".
     */
    static String kitchenLabel(RestaurantRepo.Item it) {
        // A paid plate shows as paid whatever its kitchen status is. Any status past ready shows as
        // served.
        if (it.paid) return "Cobrado";
        // Any status other than the three named ones falls to "Servido".
        return switch (it.kitchenStatus) {
            case RestaurantRepo.K_NEW -> "Por enviar";
            case RestaurantRepo.K_SENT -> "En cocina";
            case RestaurantRepo.K_READY -> "Listo";
            default -> "Servido";
        };
    }

    // ---------------------------------------------------------------------------------------------
    // menu
    // ---------------------------------------------------------------------------------------------

    private void loadCategories() {
        Fx.safe(() -> {
            categories.getChildren().clear();
            Button all = new Button("Todo");
            all.setOnAction(e -> { category = null; loadMenu(); });
            categories.getChildren().add(all);
            for (String c : app.products.categories()) {
                Button b = new Button(c);
                // Each button captures its own category string from the loop variable.
                b.setOnAction(e -> { category = c; loadMenu(); });
                categories.getChildren().add(b);
            }
        });
    }

    private void loadMenu() {
        Fx.safe(() -> {
            menu.getChildren().clear();
            // The category filter runs after the 200-result cap, so a category view shows only
            // those of the first 200 matches that fall in it. A null search text is sent as an
            // empty query.
            for (ProductEntity p : app.products.search(search.getText() == null ? "" : search.getText(), 200)) {
                if (category != null && !category.equals(p.category)) continue;
                Button b = new Button(p.name + "\n" + Money.format(p.priceCents));
                b.getStyleClass().add("menu-tile");
                b.setWrapText(true);
                b.setPrefSize(160, 74);
                // Each tile captures its own product for the add action.
                b.setOnAction(e -> addProduct(p));
                menu.getChildren().add(b);
            }
        });
    }

    /** A plain tap adds one of anything without modifiers; products WITH modifiers ask first. */
    private void addProduct(ProductEntity p) {
        // An empty option list skips the prompt, and the item is added with quantity 1, no options
        // and a null note.
        List<ProductOptions.Option> opts = ProductOptions.parse(p.optionsSpec);
        List<ProductOptions.Option> chosen = new ArrayList<>();
        String note = null;
        int qty = 1;

        if (!opts.isEmpty()) {
            Dialog<ButtonType> d = new Dialog<>();
            d.initOwner(stage);
            d.setTitle(p.name);
            d.setHeaderText(p.name + " — " + Money.format(p.priceCents));
            VBox box = new VBox(8);
            List<CheckBox> checks = new ArrayList<>();
            for (ProductOptions.Option o : opts) {
                // Only options flagged as extra show their price after the name.
                CheckBox c = new CheckBox(o.name + (o.isExtra() ? "  (+" + Money.format(o.priceCents) + ")" : ""));
                // The option object is stored on the checkbox so the selected ones can be mapped
                // back after the dialog closes.
                c.setUserData(o);
                checks.add(c);
                box.getChildren().add(c);
            }
            // Quantity is limited to 1 through 50 and starts at 1.
            Spinner<Integer> q = new Spinner<>(1, 50, 1);
            TextField n = new TextField();
            n.setPromptText("Nota para cocina (ej. sin cebolla)");
            box.getChildren().addAll(new Label("Cantidad"), q, n);
            d.getDialogPane().setContent(box);
            d.getDialogPane().getButtonTypes().addAll(new ButtonType("Agregar", ButtonBar.ButtonData.OK_DONE),
                    ButtonType.CANCEL);
            // Cancel and closing the dialog without a button both abort the add; orElse covers the
            // empty result.
            if (d.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.CANCEL) return;
            for (CheckBox c : checks) if (c.isSelected()) chosen.add((ProductOptions.Option) c.getUserData());
            qty = q.getValue();
            // The note here comes from the text field and may be an empty string, unlike the null
            // used when there are no options.
            note = n.getText();
        }
        // Effectively final copies for the lambda, since qty and note are reassigned inside the
        // options branch.
        int fq = qty;
        String fn = note;
        if (Fx.safe(() -> app.restaurant.addItem(orderSyncId, p.id, fq, chosen, fn))) refresh();
        // Selects the search text so the next typed query replaces it.
        search.selectAll();
    }

    // ---------------------------------------------------------------------------------------------
    // order
    // ---------------------------------------------------------------------------------------------

    private RestaurantRepo.Order order() {
        // Any exception from the lookup becomes null, and callers treat null as an order that is
        // gone.
        try {
            return app.restaurant.repo.bySyncId(orderSyncId);
        } catch (Exception e) {
            return null;
        }
    }

    private void refresh() {
        var o = order();
        // Closes the window instead of drawing an order that is missing or no longer open.
        if (o == null || !o.isOpen()) {
            stage.close();
            return;
        }
        Fx.safe(() -> {
            List<RestaurantRepo.Item> items = app.restaurant.repo.items(orderSyncId);
            // The selected index is saved before setAll replaces the rows, and it is restored only
            // if it still fits the new list.
            int sel = table.getSelectionModel().getSelectedIndex();
            table.getItems().setAll(items);
            if (sel >= 0 && sel < items.size()) table.getSelectionModel().select(sel);
            // Orders in BILL status get a suffix showing that the bill was requested.
            title.setText(o.title() + (o.status == RestaurantRepo.BILL ? "  ·  pidió la cuenta" : ""));
            // Guests, waiter and split progress appear only when they are positive or non-null.
            // For example, 3 parts with 1 paid shows "cobrando en 3 partes (1 cobradas)".
            info.setText("Abierta " + Fx.time(o.openedAt)
                    + (o.guests > 0 ? " · " + o.guests + " personas" : "")
                    + (o.waiterName != null ? " · " + o.waiterName : "")
                    + (o.splitParts > 0 ? " · cobrando en " + o.splitParts + " partes (" + o.paidParts + " cobradas)" : ""));
            var c = app.restaurant.config();
            // Totals come from the service's bill calculation with the configured service flag and
            // percent; the service term is shown only when it is above zero.
            var b = RestaurantService.bill(items, c.service, c.servicePercent);
            totals.setText("Consumo " + Money.format(b.consumoCents)
                    + (b.serviceCents > 0 ? "   +  servicio " + c.servicePercent + "% " + Money.format(b.serviceCents) : "")
                    + "   =   " + Money.format(b.totalCents));
        });
    }

    /**
     * The new quantity comes from the quantity shown in the table. For example, 2 with delta -1
     * requests 1, and the table reloads only when Fx.safe returns true.
     */
    private void changeQty(int delta) {
        var it = table.getSelectionModel().getSelectedItem();
        if (it == null) return;
        if (Fx.safe(() -> app.restaurant.setQuantity(it.id, it.quantity + delta))) refresh();
    }

    /** Sends every plate still pending and prints one comanda for the kitchen. */
    private void sendKitchen() {
        Fx.safe(() -> {
            // The returned list holds the items this call sent; an empty list means nothing was
            // pending.
            List<RestaurantRepo.Item> sent = app.restaurant.sendToKitchen(orderSyncId);
            if (sent.isEmpty()) {
                main.status("No hay platos nuevos para enviar.");
                return;
            }
            if (printer.isConfigured()) {
                // The false argument is the drawer flag used by charge(), so a comanda never opens
                // the drawer. Print warnings are posted through Platform.runLater so Fx.warn runs
                // on the JavaFX thread.
                printer.print(RestaurantTickets.kitchen(printer.paper(), order(), sent, app.actorName()),
                        false, "Velribex - comanda",
                        msg -> Platform.runLater(() -> Fx.warn(msg)));
            }
            main.status(sent.size() + (sent.size() == 1 ? " plato enviado" : " platos enviados") + " a cocina.");
        });
        // Runs whether or not anything was sent, so the status column reflects the service's
        // result.
        refresh();
    }

    private void preBill() {
        Fx.safe(() -> {
            // The bill request comes first, so the following refresh shows the "pidió la cuenta"
            // suffix once the status is BILL.
            app.restaurant.requestBill(orderSyncId);
            var c = app.restaurant.config();
            List<RestaurantRepo.Item> items = app.restaurant.repo.items(orderSyncId);
            var b = RestaurantService.bill(items, c.service, c.servicePercent);
            if (printer.isConfigured()) {
                printer.print(RestaurantTickets.preBill(app.settings, printer.paper(), order(), items, b, c.servicePercent),
                        false, "Velribex - precuenta", msg -> Platform.runLater(() -> Fx.warn(msg)));
                main.status("Precuenta impresa.");
            } else {
                // Without a configured printer, the total is shown in a message instead of being
                // printed.
                Fx.info("Total de la cuenta: " + Money.format(b.totalCents));
            }
        });
        refresh();
    }

    private void moveTable() {
        // The table count comes from the restaurant config, and the prompt suggests table 1.
        int max = app.restaurant.config().tables;
        int t = Fx.askInt("Cambiar de mesa", "¿A qué mesa pasa esta cuenta? (1 a " + max + ")\n"
                + "Si la mesa tiene cuenta abierta, se juntan.", 1, false);
        // Any answer outside 1 to max aborts, including zero or negative values.
        if (t <= 0 || t > max) return;
        if (Fx.safe(() -> app.restaurant.moveToTable(orderSyncId, t))) {
            var o = order();
            // If this order closed after the move, it was joined to the target table's open order,
            // so the window closes; otherwise it just refreshes.
            if (o != null && !o.isOpen()) {
                main.status("Cuenta unida a la mesa " + t + ".");
                stage.close();
            } else {
                refresh();
            }
        }
    }

    private void cancelOrder() {
        // Both the confirmation and the owner guard must return true before the cancellation is
        // attempted.
        if (!Fx.confirm("¿Cancelar esta cuenta sin cobrar? (ej. el cliente se fue antes de pedir)")) return;
        if (!Guard.owner(app, "cancelar una cuenta")) return;
        if (Fx.safe(() -> app.restaurant.cancelOrder(orderSyncId))) stage.close();
    }

    // ---------------------------------------------------------------------------------------------
    // charging
    // ---------------------------------------------------------------------------------------------

    /** Charges the order; opens a cash shift first if none is open. */
    private void charge() {
        // The license dialog may change the license state, so the check runs again after it
        // closes.
        if (!app.license.canUse()) {
            LicenseDialog.show(app, false);
            if (!app.license.canUse()) return;
        }
        try {
            // A shift id of 0 means no open shift. The header refreshes only after the shift
            // opens, and a negative opening amount aborts.
            if (app.shifts.currentShiftId() == 0) {
                long opening = Fx.askMoney("Abrir caja", "Fondo de caja (efectivo con el que empieza el turno):", 0);
                if (opening < 0 || !Fx.safe(() -> app.shifts.open(opening))) return;
                main.refreshHeader();
            }
        } catch (Exception e) {
            Fx.warn(e.getMessage());
            return;
        }
        var o = order();
        if (o == null) return;
        var c = app.restaurant.config();
        List<RestaurantRepo.Item> pending;
        try {
            // Only the pending items are offered in the dish picker; an empty list ends the charge
            // with a message.
            pending = app.restaurant.pending(orderSyncId);
        } catch (Exception e) {
            Fx.warn(e.getMessage());
            return;
        }
        if (pending.isEmpty()) {
            Fx.info("No hay nada por cobrar en esta cuenta.");
            return;
        }

        // Mode picker: everything, equal parts, or by dish.
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(stage);
        d.setTitle("Cobrar " + o.title());
        d.setHeaderText(null);

        ToggleGroup mode = new ToggleGroup();
        RadioButton all = new RadioButton("Toda la cuenta");
        RadioButton even = new RadioButton("En partes iguales");
        RadioButton dish = new RadioButton("Por plato");
        for (RadioButton r : List.of(all, even, dish)) r.setToggleGroup(mode);

        // Parts range from 2 to 20 and start at the order's existing split count, or 2 if there is
        // none.
        Spinner<Integer> parts = new Spinner<>(2, 20, o.splitParts > 0 ? o.splitParts : 2);
        VBox dishes = new VBox(6);
        // Ids are kept in tick order without duplicates, and each checkbox listener below adds or
        // removes its item.
        Set<Long> chosen = new LinkedHashSet<>();
        for (RestaurantRepo.Item it : pending) {
            CheckBox cb = new CheckBox(it.quantity + " × " + it.fullName() + "  " + Money.format(it.unitPriceCents * it.quantity));
            cb.selectedProperty().addListener((o2, a, b) -> {
                if (b) chosen.add(it.id);
                else chosen.remove(it.id);
            });
            dishes.getChildren().add(cb);
        }
        CheckBox service = new CheckBox("Servicio " + c.servicePercent + " %");
        // Defaults to the configured service setting; when the config turns service off, the box
        // stays unchecked and cannot be enabled.
        service.setSelected(c.service);
        service.setDisable(!c.service);

        Label amount = new Label();
        amount.getStyleClass().add("total-medium");

        // Once the order is being split into parts, the mode is locked to equal parts.
        if (o.splitParts > 0) {
            even.setSelected(true);
            all.setDisable(true);
            dish.setDisable(true);
            parts.setDisable(true);
        } else {
            all.setSelected(true);
        }
        // Keeps any earlier disabled state and also disables equal parts when the config does not
        // allow splitting. A disabled button that was already selected still counts as selected.
        even.setDisable(even.isDisabled() || !c.split);

        // Enables the dish list only in dish mode, and enables the parts spinner only in
        // equal-parts mode before a split is locked. It passes parts only for equal parts and ids
        // only for dish mode. Dish mode with nothing ticked shows 0 without calling the service.
        // For example, 3 parts with 1 paid shows "parte 2 de 3".
        Runnable recalc = () -> {
            dishes.setDisable(!dish.isSelected());
            parts.setDisable(!even.isSelected() || o.splitParts > 0);
            Fx.safe(() -> {
                int p = even.isSelected() ? parts.getValue() : 0;
                List<Long> ids = dish.isSelected() ? new ArrayList<>(chosen) : null;
                long v = dish.isSelected() && chosen.isEmpty() ? 0
                        : app.restaurant.amountToCharge(orderSyncId, ids, p, service.isSelected());
                amount.setText("A cobrar ahora: " + Money.format(v)
                        + (even.isSelected() ? "  (parte " + (o.paidParts + 1) + " de " + parts.getValue() + ")" : ""));
            });
        };
        mode.selectedToggleProperty().addListener((o2, a, b) -> recalc.run());
        parts.valueProperty().addListener((o2, a, b) -> recalc.run());
        service.selectedProperty().addListener((o2, a, b) -> recalc.run());
        // These listeners are added after the ones that update chosen, so the set is already
        // current when recalc reads it.
        for (var nd : dishes.getChildren()) ((CheckBox) nd).selectedProperty().addListener((o2, a, b) -> recalc.run());
        // Fills the amount label once before any control changes.
        recalc.run();

        ScrollPane dishScroll = new ScrollPane(dishes);
        dishScroll.setPrefHeight(180);
        dishScroll.setFitToWidth(true);
        VBox box = new VBox(10, all, new HBox(10, even, parts), dish, dishScroll, service, amount);
        box.setPrefWidth(520);
        box.setAlignment(Pos.TOP_LEFT);
        d.getDialogPane().setContent(box);
        ButtonType next = new ButtonType("Continuar", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(next, ButtonType.CANCEL);
        // Any result other than Continuar, including closing the dialog, aborts the charge.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != next) return;

        // Parts and ids are rebuilt from the final dialog state with the same rules recalc uses.
        int p = even.isSelected() ? parts.getValue() : 0;
        List<Long> ids = dish.isSelected() ? new ArrayList<>(chosen) : null;
        if (dish.isSelected() && chosen.isEmpty()) {
            Fx.info("Elige al menos un plato.");
            return;
        }
        long total;
        try {
            // The amount is fetched again from the service rather than read from the label, and it
            // is passed to PaymentDialog as the total.
            total = app.restaurant.amountToCharge(orderSyncId, ids, p, service.isSelected());
        } catch (Exception e) {
            Fx.warn(e.getMessage());
            return;
        }
        // A null result means the payment dialog was cancelled.
        PaymentDialog.Result r = PaymentDialog.show(app, total);
        if (r == null) return;
        Fx.safe(() -> {
            // Uses the same ids, parts and service flag as the amount shown to the cashier.
            SaleService.Result sale = app.restaurant.charge(orderSyncId, ids, p, service.isSelected(), r.customer, r.payment);
            // Only the cash payment method counts as cash here, and only cash can open the drawer.
            boolean cash = PaymentMethods.CASH.equals(sale.invoice.paymentMethod);
            // The drawer opens only for the cash payment method and when DRAWER_ON_CASH is on,
            // which defaults to true.
            boolean drawer = cash && app.settings.getBool(Settings.DRAWER_ON_CASH, true);
            // With auto-print on, the ticket print carries the drawer flag. Otherwise the drawer
            // can still be opened without printing a ticket.
            if (app.settings.getBool(Settings.AUTO_PRINT, true) && printer.isConfigured()) {
                printer.print(SaleTicket.build(app.settings, printer.paper(), sale.invoice, sale.items, false),
                        drawer, "Velribex - venta " + sale.invoice.displayNumber(),
                        msg -> Platform.runLater(() -> Fx.warn(msg)));
            } else if (drawer && printer.isConfigured()) {
                printer.openDrawer(msg -> Platform.runLater(() -> main.status(msg)));
            }
            // Change is reported only when an amount received was recorded.
            String vuelto = sale.invoice.amountReceivedCents > 0
                    ? " · Vuelto " + Money.format(sale.invoice.changeCents) : "";
            main.status("Cobrado " + Money.format(sale.invoice.totalCents) + " de " + o.title() + vuelto);
            // Electronic invoices are sent right away through app.sri with an empty callback.
            if (sale.invoice.isElectronic()) app.sri.sendNow(sale.invoice.id, inv -> {});
            if (sale.invoice.amountReceivedCents > 0) Fx.info("VUELTO: " + Money.format(sale.invoice.changeCents));
        });
        // Reloads the order; if it is no longer open after the charge, refresh closes the window.
        refresh();
    }
}
