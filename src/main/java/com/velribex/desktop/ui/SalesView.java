/*
 * Shows the sales history screen. Changing either date or the search text reruns the invoice query
 * through reload, which fills the invoice table and the summary line and then calls showDetail for
 * the current selection. showDetail loads that invoice's items and credit notes and, through
 * updateActions, enables or disables the credit-note and void buttons. Each action button works on
 * the selected invoice or credit note and then refreshes with reload or showDetail. Results from
 * SRI submissions arrive through callbacks, and their UI work is wrapped in Platform.runLater so
 * it runs on the JavaFX application thread.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.pos.SaleTicket;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.CreditNoteService;
import com.velribex.desktop.service.SaleService;
import com.velribex.desktop.service.SriService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Sales history with the full invoice lifecycle: reprint, PDF (RIDE),
 *  void, email, electronic-invoice retry, and credit notes. */
public final class SalesView implements View {
    /**
     * Shared services. This view uses the invoice and credit-note repositories, the SRI sender,
     * the sale and credit-note services, and the settings from it.
     */
    private final AppServices app;
    private final CashierPrinter printer;
    private final MainWindow main;

    private final VBox root = new VBox(12);
    /**
     * Both pickers start on today's date. A picker can still be cleared, so reload falls back to a
     * default when one holds null.
     */
    private final DatePicker from = new DatePicker(LocalDate.now());
    private final DatePicker to = new DatePicker(LocalDate.now());
    private final TextField search = new TextField();
    private final TableView<InvoiceEntity> table = new TableView<>();
    private final TableView<InvoiceItemEntity> detail = new TableView<>();
    private final Label detailHeader = new Label("Selecciona una venta");
    private final Label summary = new Label();

    /**
     * Credit notes of the selected invoice. showDetail replaces its contents, and the note actions
     * read its selection.
     */
    private final ListView<CreditNoteEntity> notes = new ListView<>();

    /**
     * Builds the PDF files for invoices and credit notes. The view creates its own instance, which
     * takes the shared services.
     */
    private final RideService ride;
    /**
     * credit and annul are kept as fields only so that updateActions can change their disabled
     * state and tooltip. They stay null until build has run.
     */
    private Button credit;
    private Button annul;

    public SalesView(AppServices app, CashierPrinter printer, MainWindow main) {
        this.app = app;
        this.printer = printer;
        this.main = main;
        this.ride = new RideService(app);
        // build runs last, after every final field is assigned, because its handlers use app,
        // printer and main.
        build();
    }

    @Override public Node root() { return root; }

    /**
     * Reloads each time the view is shown, so sales recorded elsewhere show up without restarting
     * the screen.
     */
    @Override public void onShow() { reload(); }

    private void build() {
        // Every date change, and every keystroke in the search box, starts a fresh database query
        // through reload.
        from.valueProperty().addListener((p, o, n) -> reload());
        to.valueProperty().addListener((p, o, n) -> reload());
        search.setPromptText("Cliente, cédula o número de venta");
        search.textProperty().addListener((p, o, n) -> reload());
        HBox.setHgrow(search, Priority.ALWAYS);
        Button today = new Button("Hoy");
        // Each setValue that changes a picker fires that picker's listener, so pressing this
        // button can run reload up to twice. If both dates already show today, it runs none.
        today.setOnAction(e -> { from.setValue(LocalDate.now()); to.setValue(LocalDate.now()); });
        HBox filters = new HBox(8, new Label("Desde"), from, new Label("Hasta"), to, today, search);
        filters.setAlignment(Pos.CENTER_LEFT);

        table.setPlaceholder(new Label("No hay ventas en estas fechas."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // icol builds each column from a function applied to the row's invoice. The cell value is
        // a snapshot string, so an invoice whose fields change shows the new values only after the
        // items are set again.
        table.getColumns().add(icol("N°", 130, InvoiceEntity::displayNumber));
        table.getColumns().add(icol("Fecha", 140, v -> Fx.dateTime(v.createdAt)));
        table.getColumns().add(icol("Cliente", 240, v -> v.clientName));
        // A missing payment method is labelled as cash.
        table.getColumns().add(icol("Pago", 140,
                v -> PaymentMethods.label(v.paymentMethod == null ? PaymentMethods.CASH : v.paymentMethod)));
        table.getColumns().add(icol("Total", 100, v -> Money.format(v.totalCents)));
        table.getColumns().add(icol("Estado", 100, v -> v.isAnnulled() ? "ANULADA" : "Activa"));
        table.getColumns().add(icol("SRI", 110, SriService::statusLabel));

        // JavaFX reuses rows for different items, so the annulled style class is always removed
        // first. Without that, a reused row would keep the strike styling after it moves to an
        // active sale.
        table.setRowFactory(tv -> new TableRow<>() {
            @Override protected void updateItem(InvoiceEntity v, boolean empty) {
                super.updateItem(v, empty);
                getStyleClass().remove("row-annulled");
                if (!empty && v != null && v.isAnnulled()) getStyleClass().add("row-annulled");
            }
        });
        // Selecting a row refreshes the right-hand panel and the button states. A cleared
        // selection passes null, which resets the panel.
        table.getSelectionModel().selectedItemProperty().addListener((p, o, n) -> showDetail(n));

        detail.setPlaceholder(new Label(""));
        detail.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        TableColumn<InvoiceItemEntity, String> name = new TableColumn<>("Producto");
        name.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().productName));
        name.setPrefWidth(220);
        TableColumn<InvoiceItemEntity, String> q = new TableColumn<>("Cant.");
        q.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().quantity)));
        q.getStyleClass().add("align-right");
        TableColumn<InvoiceItemEntity, String> t = new TableColumn<>("Total");
        t.setCellValueFactory(d -> new SimpleStringProperty(Money.format(d.getValue().totalCents)));
        t.getStyleClass().add("align-right");
        detail.getColumns().addAll(List.of(name, q, t));

        // Reprint is the highlighted action, and the void button carries the "danger" style.
        Button reprint = ProductsView.primary("Reimprimir", e -> reprint());
        Button pdf = new Button("Ver RIDE (PDF)");
        pdf.setOnAction(e -> openRide());
        credit = new Button("Nota de crédito");
        credit.setOnAction(e -> creditNote());
        Button sri = new Button("Enviar / reintentar SRI");
        sri.setOnAction(e -> retrySri());
        annul = new Button("Anular venta");
        annul.getStyleClass().add("danger");
        annul.setOnAction(e -> annul());

        detailHeader.setWrapText(true);
        detailHeader.getStyleClass().add("detail-header");

        // Credit notes of the selected invoice.
        notes.setPrefHeight(96);
        notes.setPlaceholder(new Label("Sin notas de crédito"));
        // Each note is shown as one line, for example "NC <number> · <total> · <SRI status>",
        // followed by " — <message>" when a message is present.
        notes.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(CreditNoteEntity n, boolean empty) {
                super.updateItem(n, empty);
                // Once a note is authorized, its SRI message is no longer shown next to it.
                setText(empty || n == null ? null :
                        "NC " + n.displayNumber() + " · " + Money.format(n.totalCents)
                                + " · " + SriService.statusLabel(n.sriStatus)
                                + (n.sriMessage != null && n.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                                ? " — " + n.sriMessage : ""));
            }
        });
        Button notePdf = new Button("Ver PDF de la nota");
        notePdf.setOnAction(e -> openNotePdf());
        Button noteSri = new Button("Reintentar nota");
        noteSri.setOnAction(e -> retryNote());

        Button mail = new Button("Enviar por correo");
        // Does nothing when no invoice is selected. The dialog reports its result through
        // main.status.
        mail.setOnAction(e -> {
            InvoiceEntity sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) MailDialog.sendInvoice(app, sel, main::status);
        });
        // FlowPane wraps the six buttons onto more rows when the right-hand panel is narrow.
        FlowPane actions = new FlowPane(8, 8, reprint, pdf, mail, sri, credit, annul);
        Label notesTitle = new Label("Notas de crédito");
        notesTitle.getStyleClass().add("form-label");
        VBox right = new VBox(10, detailHeader, detail, actions, notesTitle, notes,
                new HBox(8, notePdf, noteSri));
        VBox.setVgrow(detail, Priority.ALWAYS);
        right.setMinWidth(320);
        SplitPane split = new SplitPane(table, right);
        // The invoice table gets about 64% of the width. The right panel cannot shrink below 320
        // pixels.
        split.setDividerPositions(0.64);
        VBox.setVgrow(split, Priority.ALWAYS);

        summary.getStyleClass().add("summary-line");
        root.getChildren().addAll(Fx.title("Ventas"), filters, split, summary);
    }

    private void reload() {
        // An empty "from" date means today, and an empty "to" date means the same day as "from".
        LocalDate f = from.getValue() == null ? LocalDate.now() : from.getValue();
        LocalDate t = to.getValue() == null ? f : to.getValue();
        // The range is inclusive and uses the system time zone. The end is the last millisecond
        // before midnight after "to", so with from = to = one day the range runs from 00:00:00.000
        // to 23:59:59.999 of that day.
        long start = f.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = t.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
        Fx.safe(() -> {
            // The query returns at most 5000 invoices. The summary below counts only what was
            // returned.
            List<InvoiceEntity> list = app.invoices.list(start, end, search.getText(), 5000);
            table.getItems().setAll(list);
            long sum = 0;
            int active = 0;
            // Annulled sales are shown in the table but left out of both the count and the total.
            // For example, invoices of 1000, 500 and an annulled 200 cents give "2 ventas", a
            // total of 1500 cents and the suffix " · 1 anuladas".
            for (InvoiceEntity v : list) {
                if (v.isAnnulled()) continue;
                active++;
                sum += v.totalCents;
            }
            summary.setText(active + " ventas · total " + Money.format(sum)
                    + (list.size() > active ? " · " + (list.size() - active) + " anuladas" : ""));
        });
        // After the list is replaced, the detail panel is redrawn for whatever is still selected.
        // If nothing is selected, it is reset.
        showDetail(table.getSelectionModel().getSelectedItem());
    }

    /** Enable/disable actions and explain WHY with the selected invoice —
     *  no silent greyed-out buttons. */
    private void updateActions(InvoiceEntity v) {
        if (credit == null || annul == null) return;     // buttons not created yet
        // A null reason means the action is allowed. Any other string disables the button and
        // becomes its tooltip. With no selection, both buttons are disabled with the same hint.
        String nc = v == null ? "Elige una venta" : app.creditNoteService.blockReason(v);
        String an = v == null ? "Elige una venta" : SaleService.annulBlockReason(v);
        credit.setDisable(nc != null);
        annul.setDisable(an != null);
        credit.setTooltip(nc != null ? new Tooltip(nc) : null);
        annul.setTooltip(an != null ? new Tooltip(an) : null);
    }

    private void showDetail(InvoiceEntity v) {
        // Button states are updated before the database reads, so they match the selection even if
        // loading the detail fails.
        updateActions(v);
        if (v == null) {
            detailHeader.setText("Selecciona una venta");
            detail.getItems().clear();
            notes.getItems().clear();
            return;
        }
        Fx.safe(() -> {
            detail.getItems().setAll(app.invoices.items(v.id));
            notes.getItems().setAll(app.creditNotes.byInvoice(v.id));
            StringBuilder sb = new StringBuilder();
            sb.append("Venta N° ").append(v.displayNumber()).append("\n").append(Fx.dateTime(v.createdAt))
                    .append(" · ").append(v.clientName).append("\nTotal ").append(Money.format(v.totalCents));
            // The amount received and the change are shown only when a received amount was
            // recorded, that is, when it is greater than zero.
            if (v.amountReceivedCents > 0) {
                sb.append(" · recibido ").append(Money.format(v.amountReceivedCents))
                        .append(" · vuelto ").append(Money.format(v.changeCents));
            }
            // The SRI status, message and access key lines appear only for electronic invoices.
            // Internal sale notes have none.
            if (v.isElectronic()) {
                sb.append("\nSRI: ").append(SriService.statusLabel(v));
                if (v.sriMessage != null) sb.append(" — ").append(v.sriMessage);
                if (v.sriAccessKey != null) sb.append("\nClave de acceso: ").append(v.sriAccessKey);
            }
            if (v.isAnnulled()) {
                sb.append("\nANULADA ").append(Fx.dateTime(v.annulledAt))
                        .append(v.annulReason != null ? " — " + v.annulReason : "");
            }
            detailHeader.setText(sb.toString());
        });
    }

    private void reprint() {
        InvoiceEntity v = table.getSelectionModel().getSelectedItem();
        if (v == null) return;
        // The ticket is rebuilt from the stored invoice and its items and sent as a copy. Printer
        // warnings are passed to Fx.warn through Platform.runLater. The status line is set only
        // when Fx.safe returns true.
        if (Fx.safe(() -> printer.print(
                SaleTicket.build(app.settings, printer.paper(), v, app.invoices.items(v.id), true),
                false, "Velribex - copia " + v.displayNumber(),
                msg -> Platform.runLater(() -> Fx.warn(msg))))) {
            main.status("Copia enviada a la impresora.");
        }
    }

    private void annul() {
        // The checks run from cheapest to most intrusive: already annulled, the service's block
        // reason, the owner check, the extra confirmation for an authorized electronic invoice,
        // and finally the reason prompt. Any of them can stop the void.
        InvoiceEntity v = table.getSelectionModel().getSelectedItem();
        if (v == null) return;
        if (v.isAnnulled()) { Fx.info("Esta venta ya está anulada."); return; }
        String block = SaleService.annulBlockReason(v);
        if (block != null) { Fx.info(block); return; }
        if (!Guard.owner(app, "anular una venta")) return;
        if (v.isElectronic() && v.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                && !Fx.confirm("Esta factura YA ESTÁ AUTORIZADA por el SRI.\n"
                + "Anularla aquí devuelve el stock, pero además debes anularla en SRI en línea "
                + "(o emitir una nota de crédito). ¿Continuar?")) return;
        String reason = Fx.ask("Anular venta",
                "Motivo de la anulación de la venta N° " + v.displayNumber()
                        + " (" + Money.format(v.totalCents) + ").\n"
                        + "Los productos vuelven al stock.", "");
        // Only a null answer cancels. Any non-null text, including an empty reason, goes on to the
        // void.
        if (reason == null) return;
        if (Fx.safe(() -> app.sales.annul(v.id, reason))) {
            // reload refreshes the table row, the summary totals and the detail panel together,
            // because the sale's state and the sums have changed.
            reload();
            main.status("Venta " + v.displayNumber() + " anulada.");
        }
    }

    private void openRide() {
        InvoiceEntity v = table.getSelectionModel().getSelectedItem();
        if (v == null) return;
        // Generates the invoice's RIDE PDF and opens it. Any failure is handled inside Fx.safe.
        Fx.safe(() -> RideService.open(ride.invoicePdf(v.id)));
    }

    private void creditNote() {
        InvoiceEntity v = table.getSelectionModel().getSelectedItem();
        if (v == null) return;
        // The block reason is checked again on click, because the invoice may have changed since
        // the buttons were last updated.
        String block = app.creditNoteService.blockReason(v);
        if (block != null) { Fx.info(block); return; }
        if (!Guard.owner(app, "hacer una devolución")) return;
        Fx.safe(() -> {
            CreditNoteService.Result r = CreditNoteDialog.show(app, v);
            if (r == null) return;
            main.status("Nota de crédito " + r.note.displayNumber() + " creada. Enviando al SRI…");
            // Uses the captured invoice v, so the new note appears at once, before the SRI answer
            // arrives.
            showDetail(v);   // show the new note in the list immediately
            // Submit to the SRI; the callback refreshes the detail and status.
            app.sri.sendCreditNow(r.note.id, note -> Platform.runLater(() -> {
                // Inside the callback, the detail is redrawn for the current selection rather than
                // for v, since the user may have moved to another sale meanwhile. A null note
                // still refreshes the panel but skips the status message.
                showDetail(table.getSelectionModel().getSelectedItem());
                if (note != null) {
                    main.status("Nota de crédito " + note.displayNumber() + ": "
                            + SriService.statusLabel(note.sriStatus)
                            + (note.sriMessage != null ? " — " + note.sriMessage : ""));
                }
            }));
        });
    }

    private void openNotePdf() {
        CreditNoteEntity n = notes.getSelectionModel().getSelectedItem();
        // With no note selected, the PDF action falls back to the first note of the list. If the
        // list is empty, nothing happens.
        if (n == null && !notes.getItems().isEmpty()) n = notes.getItems().get(0);
        if (n == null) return;
        // The id is copied into a local because n is reassigned above, so the lambda cannot
        // capture n itself.
        long id = n.id;
        Fx.safe(() -> RideService.open(ride.creditNotePdf(id)));
    }

    private void retryNote() {
        // Unlike the PDF action, a retry needs a note explicitly selected in the list.
        CreditNoteEntity n = notes.getSelectionModel().getSelectedItem();
        if (n == null) return;
        // An authorized note is not resent. The message tells the user why nothing happened.
        if (n.sriStatus == InvoiceEntity.SRI_AUTHORIZED) {
            Fx.info("Esta nota de crédito ya está autorizada.");
            return;
        }
        main.status("Enviando nota de crédito " + n.displayNumber() + " al SRI…");
        app.sri.retryCredit(n.id, note -> Platform.runLater(() -> {
            showDetail(table.getSelectionModel().getSelectedItem());
            if (note != null) {
                main.status("Nota de crédito " + note.displayNumber() + ": "
                        + SriService.statusLabel(note.sriStatus)
                        + (note.sriMessage != null ? " — " + note.sriMessage : ""));
            }
        }));
    }

    private void retrySri() {
        InvoiceEntity v = table.getSelectionModel().getSelectedItem();
        if (v == null) return;
        // Internal sale notes are never sent to the SRI. Only electronic invoices that are not yet
        // authorized are retried.
        if (!v.isElectronic()) {
            Fx.info("Esta venta es una nota de venta interna (no es factura electrónica).");
            return;
        }
        if (v.sriStatus == InvoiceEntity.SRI_AUTHORIZED) {
            Fx.info("Esta factura ya está autorizada por el SRI.");
            return;
        }
        main.status("Enviando factura " + v.displayNumber() + " al SRI…");
        app.sri.retry(v.id, inv -> Platform.runLater(() -> {
            // A full reload is used here, not just showDetail, because the SRI column of the table
            // row also changes.
            reload();
            if (inv != null) {
                main.status("Factura " + inv.displayNumber() + ": " + SriService.statusLabel(inv)
                        + (inv.sriMessage != null ? " — " + inv.sriMessage : ""));
            }
        }));
    }

    private static TableColumn<InvoiceEntity, String> icol(String title, double w,
                                                          Function<InvoiceEntity, String> f) {
        TableColumn<InvoiceEntity, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        // Only the column titled exactly "Total" is right-aligned. Renaming that title would drop
        // the alignment.
        if (title.equals("Total")) c.getStyleClass().add("align-right");
        return c;
    }
}
