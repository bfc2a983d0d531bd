/*
 * Issues a credit note against an invoice through a modal dialog with one row per invoice line,
 * each returnable line getting a spinner capped at what is still returnable. The service can veto
 * the invoice first; previous returns per line feed both the already-returned column and the caps.
 * Any spinner change reruns a recalculation that sums per-line totals from CreditNoteCalc. The OK
 * button's event filter gathers the positive quantities and calls the service inside Fx.safe,
 * keeping the dialog open on failure, and the issued result is handed back through a one-element
 * array.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.sri.CreditNoteCalc;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.CreditNoteService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Issue a credit note for an invoice: pick how many of each item are coming back.
 *
 * <p>A positive quantity means "bring it back" and each spinner is capped at what is
 * still returnable.
 */
public final class CreditNoteDialog {

    /**
     * Only static members; no instances.
     */
    private CreditNoteDialog() {}

    /** @return the issued note, or null if none was issued. */
    public static CreditNoteService.Result show(AppServices app, InvoiceEntity v) throws Exception {
        // A non-null reason means no note may be issued; it is shown and nothing else happens.
        String block = app.creditNoteService.blockReason(v);
        if (block != null) {
            Fx.warn(block);
            return null;
        }

        List<InvoiceItemEntity> lines = app.invoices.items(v.id);
        // Keyed by invoice line id; lines never returned before are absent and yield null, which
        // CreditNoteCalc receives as is.
        Map<Long, CreditNoteCalc.Returned> prev = app.creditNoteService.returnedByLine(v.id);

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Nota de crédito");
        d.setHeaderText("Devolución de la factura " + v.displayNumber() + " — " + v.clientName);
        d.initOwner(Fx.ownerWindow());

        GridPane grid = Fx.form();
        grid.add(bold("Producto"), 0, 0);
        grid.add(bold("Vendido"), 1, 0);
        grid.add(bold("Ya devuelto"), 2, 0);
        grid.add(bold("Devolver"), 3, 0);

        // Only lines with something left get a spinner, so a missing entry counts as zero in
        // recalc.
        Map<Long, Spinner<Integer>> spinners = new HashMap<>();
        Label total = new Label();
        total.getStyleClass().add("total-medium");

        Runnable recalc = () -> {
            long sum = 0;
            for (InvoiceItemEntity l : lines) {
                Spinner<Integer> sp = spinners.get(l.id);
                // An editable spinner can hold null, which is treated as 0 like a line without a
                // spinner.
                int q = sp == null || sp.getValue() == null ? 0 : sp.getValue();
                if (q <= 0) continue;
                try {
                    // A line that CreditNoteCalc rejects with IllegalArgumentException is skipped,
                    // so the total shows only accepted lines.
                    sum += CreditNoteCalc.line(l, q, prev.get(l.id)).totalCents;
                } catch (IllegalArgumentException ignore) { /* rejected line: left out of the total */ }
            }
            total.setText("Total a devolver: " + Money.format(sum));
        };

        int row = 1;
        boolean any = false;
        for (InvoiceItemEntity l : lines) {
            CreditNoteCalc.Returned p = prev.get(l.id);
            // The spinner cap; zero or less gets a dash instead of a spinner.
            int left = CreditNoteCalc.remaining(l, p);
            grid.add(new Label(l.productName), 0, row);
            grid.add(new Label(String.valueOf(l.quantity)), 1, row);
            grid.add(new Label(String.valueOf(p == null ? 0 : p.quantity)), 2, row);
            if (left > 0) {
                // Range 0 to left, starting at 0; for example, if remaining gives 3, the cashier
                // can pick 0 through 3.
                Spinner<Integer> sp = new Spinner<>(0, left, 0);
                sp.setEditable(true);
                sp.setPrefWidth(90);
                sp.valueProperty().addListener((obs, old, nv) -> recalc.run());
                spinners.put(l.id, sp);
                grid.add(sp, 3, row);
                any = true;
            } else {
                grid.add(new Label("—"), 3, row);
            }
            row++;
        }
        // No spinner was added, so every line is fully returned and the dialog is never shown.
        if (!any) {
            Fx.info("Todos los productos de esta factura ya fueron devueltos.");
            return null;
        }

        TextField reason = new TextField();
        reason.setPromptText("Ej. producto dañado, cambio de talla, error en el precio…");
        CheckBox returnStock = new CheckBox("Los productos regresan al inventario");
        // Returning stock is the default.
        returnStock.setSelected(true);

        GridPane bottom = Fx.form();
        Fx.row(bottom, 0, "Motivo *", reason);
        Fx.row(bottom, 1, "", returnStock);

        // Initial total, which is zero because every spinner starts at 0.
        recalc.run();

        VBox box = new VBox(14, grid, bottom, total);
        box.setPrefWidth(640);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getStylesheets().add(
                CreditNoteDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        ButtonType create = new ButtonType("Emitir nota de crédito", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(create, ButtonType.CANCEL);
        Button ok = (Button) d.getDialogPane().lookupButton(create);
        ok.getStyleClass().add("primary");

        // Array holder because the lambda below cannot assign a local; it stays null if the note
        // is never issued.
        CreditNoteService.Result[] result = new CreditNoteService.Result[1];
        // A filter runs before the dialog's own close handling, so consuming the event here stops
        // the dialog from closing.
        ok.addEventFilter(ActionEvent.ACTION, ev -> {
            boolean done = Fx.safe(() -> {
                Map<Long, Integer> q = new HashMap<>();
                for (Map.Entry<Long, Spinner<Integer>> e : spinners.entrySet()) {
                    Integer val = e.getValue().getValue();
                    // Zero and null quantities are dropped, so only lines actually being returned
                    // reach the service.
                    if (val != null && val > 0) q.put(e.getKey(), val);
                }
                // Any exception from create is turned into a message by Fx.safe, which then
                // returns false.
                result[0] = app.creditNoteService.create(v.id, q, reason.getText(), returnStock.isSelected());
            });
            if (!done) ev.consume(); // keep the dialog open so the cashier can fix the input
        });

        d.showAndWait();
        // Null if the dialog was cancelled or closed without a successful issue.
        return result[0];
    }

    /**
     * Column header label for the grid.
     */
    private static Label bold(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("form-label");
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }
}
