/*
 * Shows the saved proformas in a table filtered by a search text and an only-pending checkbox,
 * both of which trigger a reload when they change. The action buttons work on the selected quote
 * through selected(), which shows a message when nothing is chosen; the mail button checks the
 * selection itself and does nothing silently. Invoicing loads the quote into the shared
 * CartManager cart and then opens the Caja view, while cancelling and viewing the PDF go through
 * the quote service and RideService.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.Money;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.QuoteService;

import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Listado de proformas: ver vigencia, reimprimir el PDF, enviar por correo,
 * anular o cargarla a Caja para facturarla.
 */
public final class QuotesView implements View {
    private final AppServices app;
    private final MainWindow main;
    private final VBox root = new VBox(12);
    private final TableView<QuoteService.Quote> table = new TableView<>();
    private final TextField search = new TextField();
    /**
     * Starts checked, so the list first shows only pending quotes.
     */
    private final CheckBox onlyValid = new CheckBox("Solo pendientes");
    private final Label summary = new Label();

    public QuotesView(AppServices app, MainWindow main) {
        this.app = app;
        this.main = main;

        search.setPromptText("Buscar por cliente, cédula o número…");
        search.setPrefColumnCount(26);
        // Each change to the search text reruns the query.
        search.textProperty().addListener((o, a, b) -> reload());
        onlyValid.setSelected(true);
        onlyValid.selectedProperty().addListener((o, a, b) -> reload());

        Label how = new Label("Para hacer una proforma: arma el carrito en Caja y toca "
                + "\"Proforma (F9)\".");
        how.getStyleClass().add("hint");

        HBox top = new HBox(12, Fx.title("Proformas"), Fx.spacer(), search, onlyValid);
        top.setAlignment(Pos.CENTER_LEFT);

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getColumns().add(col("N°", 100, QuoteService.Quote::displayNumber));
        table.getColumns().add(col("Fecha", 140, q -> Fx.dateTime(q.createdAt)));
        table.getColumns().add(col("Cliente", 260, QuoteService.Quote::clientLabel));
        table.getColumns().add(col("Total", 110, q -> Money.format(q.totalCents)));
        table.getColumns().add(col("Válida hasta", 120, q -> Fx.date(q.validUntil())));
        // The status is worked out against the clock when the cell value is computed, so it
        // depends on the time the table was filled.
        table.getColumns().add(col("Estado", 110, q -> q.statusLabel(System.currentTimeMillis())));
        table.setPlaceholder(new Label("No hay proformas."));
        table.setRowFactory(tv -> {
            TableRow<QuoteService.Quote> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // The click has already selected the row, so pdf() acts on the clicked quote.
                if (e.getClickCount() == 2 && !row.isEmpty()) pdf();
            });
            return row;
        });
        VBox.setVgrow(table, Priority.ALWAYS);

        Button pdf = ProductsView.primary("Ver / imprimir PDF", e -> pdf());
        Button mail = new Button("Enviar por correo");
        mail.setOnAction(e -> {
            QuoteService.Quote q = table.getSelectionModel().getSelectedItem();
            // Unlike the other actions, an empty selection is ignored here without a message.
            if (q != null) MailDialog.sendQuote(app, q, main::status);
        });
        Button invoice = new Button("Facturar (pasar a Caja)");
        invoice.getStyleClass().add("success");
        invoice.setOnAction(e -> invoice());
        Button cancel = new Button("Anular");
        cancel.getStyleClass().add("danger");
        cancel.setOnAction(e -> cancel());
        HBox actions = new HBox(8, pdf, mail, invoice, cancel, Fx.spacer(), summary);
        actions.setAlignment(Pos.CENTER_LEFT);

        root.getChildren().addAll(top, how, table, actions);
        root.getStyleClass().add("page");
    }

    @Override public Node root() { return root; }

    @Override public void onShow() { reload(); search.requestFocus(); }

    /**
     * Same pattern as ProductsView.col but with no right alignment for any column.
     */
    private static TableColumn<QuoteService.Quote, String> col(String name, double width,
            Function<QuoteService.Quote, String> fmt) {
        TableColumn<QuoteService.Quote, String> c = new TableColumn<>(name);
        c.setPrefWidth(width);
        c.setCellValueFactory(d -> new SimpleStringProperty(fmt.apply(d.getValue())));
        return c;
    }

    private void reload() {
        Fx.safe(() -> {
            // The list is capped at 500 quotes.
            table.getItems().setAll(app.quotes.list(onlyValid.isSelected(), search.getText(), 500));
            long sum = 0;
            // The total adds up only the quotes listed. Example: three quotes of 1000, 2500 and
            // 500 cents give 4000 cents.
            for (QuoteService.Quote q : table.getItems()) sum += q.totalCents;
            summary.setText(table.getItems().size() + " proformas · " + Money.format(sum));
        });
    }

    /**
     * Returns the selected quote, or null after telling the user to pick one.
     */
    private QuoteService.Quote selected() {
        QuoteService.Quote q = table.getSelectionModel().getSelectedItem();
        if (q == null) Fx.info("Elige una proforma de la lista.");
        return q;
    }

    private void pdf() {
        QuoteService.Quote q = selected();
        if (q == null) return;
        // The PDF is generated for the quote's id and then opened; any failure is handled by
        // Fx.safe.
        Fx.safe(() -> RideService.open(new RideService(app).quotePdf(q.id)));
    }

    private void invoice() {
        QuoteService.Quote q = selected();
        if (q == null) return;
        // La proforma reemplaza el carrito: no perder silenciosamente una
        // venta que ya estaba en curso.
        if (!CartManager.isEmpty()
                && !Fx.confirm("En la caja hay una venta sin cobrar. Se reemplaza por la "
                + "proforma. ¿Continuar?")) return;
        // An expired quote is loaded at current prices, so the user must confirm first.
        if (q.expired(System.currentTimeMillis())
                && !Fx.confirm("Esta proforma ya venció. Se cargará con los precios de hoy. "
                + "¿Continuar?")) return;
        Fx.safe(() -> {
            // The cart is loaded only after both confirmations above.
            QuoteService.LoadResult r = app.quotes.loadIntoCart(q.id);
            // When no line could be loaded, the warnings are shown as a bullet list and the view
            // stays here. Example: warnings "a" and "b" give "…:\n• a\n• b".
            if (r.loaded == 0) {
                Fx.warn("No se pudo pasar ningún producto a la caja:\n• "
                        + String.join("\n• ", r.warnings));
                return;
            }
            // A partial load still goes to Caja, after showing what to check.
            if (!r.warnings.isEmpty()) {
                Fx.info("Revisa antes de cobrar:\n• " + String.join("\n• ", r.warnings));
            }
            main.status("Proforma " + q.displayNumber() + " en la caja. Cobra con F12.");
            main.open("Caja");
        });
    }

    private void cancel() {
        QuoteService.Quote q = selected();
        if (q == null) return;
        if (!Fx.confirm("¿Anular la proforma " + q.displayNumber() + "?")) return;
        // The list reloads only when Fx.safe returns true for the cancellation.
        if (Fx.safe(() -> app.quotes.cancel(q.id))) reload();
    }
}
