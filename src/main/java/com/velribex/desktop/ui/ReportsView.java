/*
 * Builds a JavaFX screen that shows sales figures for a chosen period and can save them as an
 * Excel workbook. The constructor lays out the controls once. Showing the view, picking a period,
 * or changing either date runs reload(). reload() turns the selection into a ReportPeriod, builds
 * a SalesReport from the invoices, invoice items and credit notes in that range, and refills the
 * stat tiles and the three tables. The last report is kept in a field shared by reload,
 * fillProducts and exportExcel. The ordering toggles re-sort products from that stored report
 * without querying the data again.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.ReportPeriod;
import com.example.fredtechsystem.SalesReport;
import com.example.fredtechsystem.SalesReportExcel;
import com.velribex.desktop.report.DesktopExcel;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Reportes de ventas por periodo: resumen, productos, formas de pago,
 * vendedores y exportación a Excel.
 */
public final class ReportsView implements View {

    /**
     * Source of the invoice and credit-note data; it is also passed whole to the Excel writer.
     */
    private final AppServices app;
    /**
     * Used only to show a status message after a successful export.
     */
    private final MainWindow main;
    private final ScrollPane root = new ScrollPane();

    /**
     * Its item strings are matched literally in selectedPeriod and in the listener below, so
     * renaming an item means changing those matches too.
     */
    private final ComboBox<String> period = new ComboBox<>();
    private final DatePicker from = new DatePicker(LocalDate.now());
    private final DatePicker to = new DatePicker(LocalDate.now());
    private final Label periodLabel = new Label();
    private final FlowPane stats = new FlowPane(12, 12);
    private final TableView<SalesReport.ProductRow> products = new TableView<>();
    private final TableView<SalesReport.PaymentRow> payments = new TableView<>();
    private final TableView<SalesReport.SellerRow> sellers = new TableView<>();
    private final ToggleGroup order = new ToggleGroup();
    private final Label costNote = new Label();

    /**
     * Stays null until the first reload succeeds; fillProducts and exportExcel return early while
     * it is null.
     */
    private SalesReport report;

    /**
     * Only builds the controls; no data is queried until onShow runs.
     */
    public ReportsView(AppServices app, MainWindow main) {
        this.app = app;
        this.main = main;
        build();
    }

    @Override public Node root() { return root; }
    /**
     * Reloads on every show, so relative periods such as "Hoy" are recomputed from the current
     * clock.
     */
    @Override public void onShow() { reload(); }

    private void build() {
        period.getItems().setAll("Hoy", "Ayer", "Últimos 7 días", "Este mes",
                "Mes anterior", "Elegir fechas");
        period.setValue("Hoy");
        // The date pickers are enabled only for the custom-range entry, and any change of period
        // rebuilds the report.
        period.valueProperty().addListener((o, oldVal, newVal) -> {
            boolean custom = "Elegir fechas".equals(newVal);
            from.setDisable(!custom);
            to.setDisable(!custom);
            reload();
        });
        // Starts disabled to match the initial "Hoy" selection, since the listener only runs on
        // later changes.
        from.setDisable(true);
        to.setDisable(true);
        // Date changes always trigger a reload, but selectedPeriod reads the pickers only for the
        // custom range.
        from.valueProperty().addListener((o, a, b) -> reload());
        to.valueProperty().addListener((o, a, b) -> reload());

        Button excel = ProductsView.primary("Exportar a Excel", e -> exportExcel());

        HBox filters = new HBox(8,
                new Label("Periodo"), period,
                new Label("Desde"), from,
                new Label("Hasta"), to,
                Fx.spacer(), excel);
        filters.setAlignment(Pos.CENTER_LEFT);

        periodLabel.getStyleClass().add("summary-line");

        // Productos: por unidades o por monto — dos vistas, mismo dato.
        ToggleButton byQty = new ToggleButton("Más vendidos (unidades)");
        ToggleButton byAmount = new ToggleButton("Más vendidos ($)");
        byQty.setToggleGroup(order);
        byAmount.setToggleGroup(order);
        byQty.setSelected(true);
        order.selectedToggleProperty().addListener((o, a, b) -> {
            // Clicking the selected toggle would leave none selected, so the previous one is
            // reselected. That reselection fires this listener again with a non-null toggle, which
            // then refills the table.
            if (b == null) { a.setSelected(true); return; }
            fillProducts();
        });

        products.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        products.getColumns().add(pcol("Producto", 280, r -> r.name));
        products.getColumns().add(pcol("Unidades", 90, r -> String.valueOf(r.quantity)));
        products.getColumns().add(pcol("Vendido", 110, r -> Money.format(r.totalCents)));
        // Rows with no positive cost show a dash instead of 0.
        products.getColumns().add(pcol("Costo", 100,
                r -> r.costCents > 0 ? Money.format(r.costCents) : "—"));
        // Profit is hidden only when cost is not positive and the row also lacks full cost; a row
        // with cost 0 whose hasFullCost() is true still shows its profit.
        products.getColumns().add(pcol("Utilidad", 110,
                r -> r.costCents <= 0 && !r.hasFullCost() ? "—" : Money.format(r.profitCents)));
        products.setPrefHeight(320);
        products.setPlaceholder(new Label("Sin ventas en este periodo."));
        costNote.getStyleClass().add("hint");
        costNote.setWrapText(true);

        payments.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        payments.getColumns().add(col("Forma de pago", 180, r -> r.label));
        payments.getColumns().add(col("Ventas", 80, r -> String.valueOf(r.count)));
        payments.getColumns().add(col("Total", 110, r -> Money.format(r.totalCents)));
        payments.setPrefHeight(190);

        sellers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        sellers.getColumns().add(col("Vendedor", 180, r -> r.name));
        sellers.getColumns().add(col("Ventas", 80, r -> String.valueOf(r.count)));
        sellers.getColumns().add(col("Total", 110, r -> Money.format(r.totalCents)));
        sellers.getColumns().add(col("Efectivo", 110, r -> Money.format(r.cashCents)));
        sellers.setPrefHeight(190);
        sellers.setPlaceholder(new Label("Se llena cuando hay usuarios con PIN."));

        VBox productsCard = Fx.card("Productos", new HBox(8, byQty, byAmount),
                products, costNote);

        HBox bottom = new HBox(14,
                Fx.card("Formas de pago", payments),
                Fx.card("Por vendedor", sellers));
        // Lets both cards grow so they share the row's width.
        for (Node n : bottom.getChildren()) HBox.setHgrow(n, Priority.ALWAYS);

        VBox content = new VBox(14, Fx.title("Reportes"), filters, periodLabel,
                stats, productsCard, bottom);
        root.setContent(content);
        root.setFitToWidth(true);
        root.getStyleClass().add("plain-scroll");
    }

    /**
     * Maps the combo text to a ReportPeriod, and any unmatched value, including "Hoy", falls to
     * today. For a custom range, an empty "from" means today and an empty "to" copies "from". Each
     * picked day becomes the epoch millisecond of 00:00 UTC on that day, so a single-day range
     * passes equal start and end values.
     */
    private ReportPeriod selectedPeriod() {
        long now = System.currentTimeMillis();
        switch (period.getValue()) {
            case "Ayer": return ReportPeriod.yesterday(now);
            case "Últimos 7 días": return ReportPeriod.last7Days(now);
            case "Este mes": return ReportPeriod.thisMonth(now);
            case "Mes anterior": return ReportPeriod.lastMonth(now);
            case "Elegir fechas": {
                LocalDate a = from.getValue() == null ? LocalDate.now() : from.getValue();
                LocalDate b = to.getValue() == null ? a : to.getValue();
                return ReportPeriod.fromPickerUtc(
                        a.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                        b.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            }
            default: return ReportPeriod.today(now);
        }
    }

    /**
     * The period is computed outside Fx.safe, and everything that queries data or touches the
     * report sits inside it.
     */
    private void reload() {
        ReportPeriod p = selectedPeriod();
        Fx.safe(() -> {
            // Invoices and items use the range [from, to), while credit notes are asked for with
            // an end one millisecond earlier than the invoices.
            report = SalesReport.build(p,
                    app.invoices.between(p.from, p.to),
                    app.invoices.itemsBetween(p.from, p.to),
                    app.creditNotes.list(p.from, p.to - 1));
            periodLabel.setText(p.label);
            stats.getChildren().setAll(
                    stat("Ventas", String.valueOf(report.salesCount), false),
                    stat("Total vendido", Money.format(report.totalCents), true),
                    stat("Utilidad", Money.format(report.profitCents), true),
                    stat("Ticket promedio", Money.format(report.averageTicketCents()), false),
                    stat("Unidades", String.valueOf(report.unitsSold), false),
                    stat("IVA cobrado", Money.format(report.ivaCents), false),
                    stat("Descuentos", Money.format(report.discountCents), false),
                    stat("Devoluciones (" + report.creditNoteCount + ")",
                            Money.format(report.creditNoteTotalCents), false),
                    stat("Anuladas (" + report.annulledCount + ")",
                            Money.format(report.annulledTotalCents), false));
            // Re-sorts products using the ordering toggle that is currently selected.
            fillProducts();
            payments.getItems().setAll(report.payments);
            // Payment methods with no sales are dropped after copying, while every seller row is
            // kept as given.
            payments.getItems().removeIf(r -> r.count == 0);
            sellers.getItems().setAll(report.sellers);
            // The note explains why profit may be understated, giving the count of lines without a
            // cost, or otherwise how profit is computed.
            costNote.setText(report.linesWithoutCost > 0
                    ? "Hay " + report.linesWithoutCost + " líneas de productos sin costo "
                        + "registrado: su utilidad no se cuenta. Pon el costo en "
                        + "Productos o en la entrada de mercadería."
                    : "La utilidad es el precio de venta sin IVA menos el costo de compra.");
        });
    }

    private void fillProducts() {
        if (report == null) return;
        // Relies on byQty being the first toggle added to the group, so index 0 means order by
        // units.
        boolean byQty = order.getToggles().indexOf(order.getSelectedToggle()) == 0;
        List<SalesReport.ProductRow> rows = byQty
                ? report.productsByQuantity() : report.productsByAmount();
        products.getItems().setAll(rows);
    }

    private void exportExcel() {
        // The suggested file name comes from the current report.
        if (report == null) return;
        FileChooser fc = new FileChooser();
        fc.setTitle("Guardar reporte de Excel");
        fc.setInitialFileName(SalesReportExcel.fileName(report));
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        File f = fc.showSaveDialog(Fx.ownerWindow());
        // A null file means the dialog was cancelled.
        if (f == null) return;
        // try-with-resources closes the stream before the status message. The message and the open
        // step run only when Fx.safe returns true.
        if (Fx.safe(() -> {
            try (OutputStream out = new FileOutputStream(f)) {
                DesktopExcel.sales(out, app, report);
            }
        })) {
            main.status("Reporte guardado: " + f.getName());
            // Opening the file has its own Fx.safe, so a failure to open it does not undo the
            // saved-file message.
            Fx.safe(() -> RideService.open(f));
        }
    }

    /**
     * Builds one tile with a caption over a value; strong tiles get an extra style class.
     */
    private static VBox stat(String label, String value, boolean strong) {
        Label l = new Label(label);
        l.getStyleClass().add("stat-label");
        Label v = new Label(value);
        v.getStyleClass().add("stat-value");
        VBox b = new VBox(2, l, v);
        b.getStyleClass().add("stat");
        if (strong) b.getStyleClass().add("stat-strong");
        return b;
    }

    /**
     * Fixes the row type to ProductRow so lambdas such as r -> r.name compile against its fields,
     * then delegates to col.
     */
    private static TableColumn<SalesReport.ProductRow, String> pcol(
            String t, double w, Function<SalesReport.ProductRow, String> f) {
        return col(t, w, f);
    }

    private static <T> TableColumn<T, String> col(
            String t, double w, Function<T, String> f) {
        TableColumn<T, String> c = new TableColumn<>(t);
        c.setPrefWidth(w);
        // Each call wraps the computed text in a new property that is not bound, so edits to a row
        // object are not seen by the table until its items are set again.
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        // Columns whose title is not one of these three text columns are right-aligned, so
        // renaming one of these titles also changes its alignment.
        if (!t.equals("Producto") && !t.equals("Forma de pago") && !t.equals("Vendedor")) {
            c.getStyleClass().add("align-right");
        }
        return c;
    }
}
