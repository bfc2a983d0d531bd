/*
 * Builds the inventory screen as two tabs: products needing restock, with buttons to receive
 * goods, adjust stock or export to Excel, and a stock-movement ledger filtered by period and
 * product name. The constructor lays out the controls once. After that, onShow, any tab switch and
 * the ledger's filter controls call reload or reloadMoves, which query app services inside Fx.safe
 * and replace the table contents. The static purchase and adjust actions take a product and a
 * callback, so other views in the package can reuse them; here the callback is reload, run after a
 * successful change.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.db.StockRepo;
import com.velribex.desktop.report.DesktopExcel;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Inventario en JavaFX con exportación a Excel.
 *
 * <p>Dos pestañas: el stock bajo (con su botón de entrada de mercadería y
 * ajuste) y el kárdex con los movimientos de stock.</p>
 */
public final class InventoryView implements View {

    /**
     * Shared services: product queries, settings, stock movements and inventory writes all go
     * through it.
     */
    private final AppServices app;
    private final MainWindow main;
    private final VBox root = new VBox(12);
    /**
     * Products under their restock threshold; reload refills it, and its selected row feeds
     * purchase and adjust.
     */
    private final TableView<ProductEntity> low = new TableView<>();
    private final TableView<StockRepo.Movement> moves = new TableView<>();
    /**
     * Choices are matched by their exact text in reloadMoves, so any label change must be mirrored
     * there, or that choice falls through to the today-only range.
     */
    private final ComboBox<String> period = new ComboBox<>();
    private final TextField moveSearch = new TextField();
    /**
     * Shows the row count of low plus the general minimum, rewritten on each reload.
     */
    private final Label lowSummary = new Label();

    public InventoryView(AppServices app, MainWindow main) {
        this.app = app;
        this.main = main;
        build();
    }

    @Override public Node root() { return root; }

    /**
     * Each time the view is shown, both tables are queried again, so changes made elsewhere
     * appear.
     */
    @Override public void onShow() { reload(); }

    private void build() {
        // ── Stock bajo ─────────────────────────────────────────────────────
        low.setPlaceholder(new Label("Ningún producto está bajo su stock mínimo."));
        low.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        low.getColumns().add(ProductsView.col("Código", 150, p -> ProductsView.nz(p.code)));
        low.getColumns().add(ProductsView.col("Producto", 340, p -> p.name));
        low.getColumns().add(ProductsView.col("Stock", 90, p -> String.valueOf(p.stock)));
        // The displayed minimum is per product, falling back to the general setting; see minFor.
        low.getColumns().add(ProductsView.col("Mínimo", 90, p -> String.valueOf(minFor(p))));
        low.getColumns().add(ProductsView.col("Costo", 90,
                p -> p.costCents > 0 ? Money.format(p.costCents) : ""));

        // Both actions read the selection at click time; an empty selection reaches purchase and
        // adjust as null and ends there with a warning.
        Button purchase = ProductsView.primary("Entrada de mercadería",
                e -> purchase(app, low.getSelectionModel().getSelectedItem(), this::reload));
        Button adjust = new Button("Ajustar stock");
        adjust.setOnAction(e -> adjust(app, low.getSelectionModel().getSelectedItem(), this::reload));
        lowSummary.getStyleClass().add("hint");
        Button excel = new Button("Inventario a Excel");
        excel.setOnAction(e -> exportExcel());
        HBox lowBar = new HBox(8, lowSummary, Fx.spacer(), purchase, adjust, excel);
        lowBar.setAlignment(Pos.CENTER_LEFT);
        VBox lowBox = new VBox(10, lowBar, low);
        VBox.setVgrow(low, Priority.ALWAYS);

        // ── Kárdex ─────────────────────────────────────────────────────────
        period.getItems().setAll("Hoy", "Últimos 7 días", "Últimos 30 días", "Todo");
        // The value is set before the listener below is attached, so building the view fires no
        // query; the first load comes from onShow.
        period.setValue("Últimos 7 días");
        period.valueProperty().addListener((obs, o, n) -> reloadMoves());
        moveSearch.setPromptText("Filtrar por producto");
        // Every keystroke queries the ledger again and filters it.
        moveSearch.textProperty().addListener((obs, o, n) -> reloadMoves());
        HBox.setHgrow(moveSearch, Priority.ALWAYS);
        moves.setPlaceholder(new Label("Sin movimientos en este periodo."));
        moves.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        moves.getColumns().add(mcol("Fecha", 140, m -> Fx.dateTime(m.createdAt)));
        moves.getColumns().add(mcol("Producto", 260, m -> m.productName));
        moves.getColumns().add(mcol("Tipo", 190, m -> StockRepo.typeLabel(m.type)));
        moves.getColumns().add(mcol("Cantidad", 90,
                m -> (m.quantityDelta > 0 ? "+" : "") + m.quantityDelta));
        moves.getColumns().add(mcol("Queda", 80, m -> String.valueOf(m.stockAfter)));
        moves.getColumns().add(mcol("Usuario", 110, m -> ProductsView.nz(m.userName)));
        moves.getColumns().add(mcol("Nota", 220, m -> ProductsView.nz(m.note)));
        HBox moveBar = new HBox(8, new Label("Periodo"), period, moveSearch);
        moveBar.setAlignment(Pos.CENTER_LEFT);
        VBox moveBox = new VBox(10, moveBar, moves);
        VBox.setVgrow(moves, Priority.ALWAYS);

        TabPane tabs = new TabPane(new Tab("Stock bajo", lowBox),
                new Tab("Kárdex (movimientos)", moveBox));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Switching tabs reloads both tables, not only the one being shown.
        tabs.getSelectionModel().selectedIndexProperty().addListener((obs, o, n) -> reload());
        VBox.setVgrow(tabs, Priority.ALWAYS);

        root.getChildren().addAll(Fx.title("Inventario"), tabs);
    }

    private void exportExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Guardar inventario en Excel");
        // LocalDate.toString gives year-month-day, so default file names sort by date.
        fc.setInitialFileName("Inventario_" + LocalDate.now() + ".xlsx");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Excel (*.xlsx)", "*.xlsx"));
        File f = fc.showSaveDialog(Fx.ownerWindow());
        // Null means the save dialog was cancelled.
        if (f == null) return;
        // Try-with-resources closes the stream before the file is opened, and the file is opened
        // only when Fx.safe reports that the write succeeded.
        if (Fx.safe(() -> {
            try (OutputStream out = new FileOutputStream(f)) {
                DesktopExcel.inventory(out, app);
            }
        })) Fx.safe(() -> RideService.open(f));
    }

    private int minFor(ProductEntity p) {
        // A product minimum of zero or less counts as unset, so the general setting applies, with
        // 5 passed as the fallback value. For example, minStock 0 with the setting at 8 shows 8,
        // and minStock 3 shows 3.
        return p.minStock > 0 ? p.minStock
                : app.settings.getInt(Settings.LOW_STOCK_DEFAULT, 5);
    }

    private void reload() {
        Fx.safe(() -> {
            // The query receives only the general minimum as its argument.
            low.getItems().setAll(app.products.lowStock(
                    app.settings.getInt(Settings.LOW_STOCK_DEFAULT, 5)));
            lowSummary.setText(low.getItems().size() + " productos por reponer (mínimo general: "
                    + app.settings.getInt(Settings.LOW_STOCK_DEFAULT, 5)
                    + "; se cambia en Configuración)");
        });
        reloadMoves();
    }

    private void reloadMoves() {
        // Starts from local midnight today; the ranges count whole calendar days including today.
        // For example, "Últimos 7 días" moves back 6 days, so on a Friday it starts at 00:00 on
        // the previous Saturday, covering seven days.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        String p = period.getValue();
        if ("Últimos 7 días".equals(p)) c.add(Calendar.DAY_OF_MONTH, -6);
        else if ("Últimos 30 días".equals(p)) c.add(Calendar.DAY_OF_MONTH, -29);
        long from = "Todo".equals(p) ? 0L : c.getTimeInMillis();
        // The filter text is trimmed and lower-cased once. The match below is a case-insensitive
        // substring test on the product name, and movements without a name are dropped whenever a
        // filter is set.
        String filter = moveSearch.getText() == null ? "" : moveSearch.getText().trim().toLowerCase();
        Fx.safe(() -> {
            // Filtering happens in memory after the query, so it only narrows the rows this call
            // returned; removeIf needs the returned list to be modifiable.
            List<StockRepo.Movement> list = app.stock.list(0L, from, Long.MAX_VALUE, 3000);
            if (!filter.isEmpty()) {
                list.removeIf(m -> m.productName == null
                        || !m.productName.toLowerCase().contains(filter));
            }
            moves.getItems().setAll(list);
        });
    }

    private static TableColumn<StockRepo.Movement, String> mcol(String title, double w,
                                                                Function<StockRepo.Movement, String> f) {
        TableColumn<StockRepo.Movement, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        // Right alignment is chosen by matching the title string, so renaming the Cantidad or
        // Queda column loses it.
        if (title.equals("Cantidad") || title.equals("Queda")) c.getStyleClass().add("align-right");
        return c;
    }

    // ── Acciones compartidas ───────────────────────────────────────────────

    /** Entrada de mercadería para el producto dado. */
    static void purchase(AppServices app, ProductEntity p, Runnable after) {
        // Both guards return before any dialog opens: when nothing is selected, or when the
        // product is a service, which has no stock.
        if (p == null) { Fx.warn("Primero selecciona un producto en la lista."); return; }
        if (p.isService) { Fx.warn("\"" + p.name + "\" es un servicio: no lleva stock."); return; }

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Entrada de mercadería");
        d.setHeaderText(p.name + "  ·  stock actual " + p.stock);
        d.initOwner(Fx.ownerWindow());
        TextField qty = new TextField();
        qty.setPromptText("Cantidad que llegó");
        // Cost is prefilled in plain form with the product's current cost when it has one;
        // otherwise the field starts empty.
        TextField cost = new TextField(p.costCents > 0 ? Money.toPlain(p.costCents) : "");
        cost.setPromptText("Costo unitario sin IVA (opcional)");
        TextField note = new TextField();
        note.setPromptText("Proveedor, factura de compra… (opcional)");
        GridPane f = Fx.form();
        Fx.row(f, 0, "Cantidad *", qty);
        Fx.row(f, 1, "Costo unitario", cost);
        Fx.row(f, 2, "Nota", note);
        d.getDialogPane().setContent(f);
        d.getDialogPane().setPrefWidth(480);
        ButtonType save = new ButtonType("Registrar entrada", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        Button ok = (Button) d.getDialogPane().lookupButton(save);
        // Si el registro falla, el diálogo queda abierto.
        ok.addEventFilter(ActionEvent.ACTION, ev -> {
            // The filter runs before the dialog's own button handling, so consuming the event is
            // what keeps the dialog open. Quantity, cost and note are read inside the same Fx.safe
            // call as the registration.
            if (!Fx.safe(() -> app.inventory.registerPurchase(p.id,
                    Fx.integer(qty, "la cantidad"),
                    Fx.money(cost, "el costo", false),
                    note.getText()))) ev.consume();
        });
        // Focus is requested later so that it lands after the dialog is shown.
        Platform.runLater(qty::requestFocus);
        // The callback runs only when the dialog closed through save, which the filter allows only
        // after a successful registration; cancelling skips it.
        d.showAndWait().filter(b -> b == save).ifPresent(b -> after.run());
    }

    /** Ajuste del stock al conteo real, con motivo; requiere dueño. */
    static void adjust(AppServices app, ProductEntity p, Runnable after) {
        if (p == null) { Fx.warn("Primero selecciona un producto en la lista."); return; }
        if (p.isService) { Fx.warn("\"" + p.name + "\" es un servicio: no lleva stock."); return; }
        // Owner authorisation comes before the count is asked; if it is refused or cancelled,
        // nothing more is asked.
        if (!Guard.owner(app, "ajustar el stock")) return;
        int counted = Fx.askInt("Ajustar stock",
                p.name + "\nStock en el sistema: " + p.stock
                        + "\n¿Cuántos hay realmente?", p.stock, false);
        // Integer.MIN_VALUE is treated as no answer. A count equal to the current stock is a
        // no-op, so no movement is written; for example, stock 12 counted as 12 returns here.
        if (counted == Integer.MIN_VALUE || counted == p.stock) return;
        String note = Fx.ask("Ajustar stock", "Motivo del ajuste (conteo, daño, pérdida…):",
                "Conteo físico");
        // A null reason means the prompt was cancelled, so no change is written.
        if (note == null) return;
        // The caller is refreshed only when Fx.safe reports that the write succeeded.
        if (Fx.safe(() -> app.inventory.setStock(p.id, counted, note))) after.run();
    }
}
