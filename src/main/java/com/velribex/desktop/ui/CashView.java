/*
 * Runs the cash-shift screen. Each show calls reload(), which looks up the open shift: with none
 * it shows a card to open one with a starting float; with one open it shows that shift's summary,
 * the non-cash payment totals, the cash moves and the shift actions. Cash moves and opening a
 * shift call reload() again after they succeed, and the close dialog calls it once the dialog
 * ends, so the card is rebuilt from the service each time. Closing uses a count per denomination,
 * compares the total with the service's expected cash, asks for confirmation on any mismatch, then
 * closes the shift and prints its ticket. A table below lists past shifts, and a selected one can
 * be reprinted.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.pos.ShiftTicket;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.ShiftService;
import com.velribex.desktop.service.UserException;

import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Turno de caja y cierre con arqueo por denominación: el conteo de billetes y
 * monedas se compara con lo que el sistema calcula que debe haber en la gaveta.
 */
public final class CashView implements View {

    private final AppServices app;
    private final CashierPrinter printer;
    private final MainWindow main;
    private final VBox root = new VBox(14);
    /**
     * Holds only the card for the current shift; reload() clears it and adds a closed or an open
     * card.
     */
    private final VBox current = new VBox(12);
    /**
     * Past shifts; it is refilled on each reload and is the source for the reprint button.
     */
    private final TableView<ShiftService.Shift> history = new TableView<>();

    public CashView(AppServices app, CashierPrinter printer, MainWindow main) {
        this.app = app;
        this.printer = printer;
        this.main = main;
        build();
    }

    @Override
    public Node root() {
        return root;
    }

    @Override
    public void onShow() {
        reload();
    }

    private void build() {
        history.setPlaceholder(new Label("Aún no hay cierres de caja."));
        history.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        history.getColumns().add(scol("Turno", 70, s -> String.valueOf(s.id)));
        history.getColumns().add(scol("Apertura", 140, s -> Fx.dateTime(s.openedAt)));
        // For a shift that is still open the close time reads "abierto" and the money columns stay
        // blank, because nothing has been counted yet.
        history.getColumns().add(scol("Cierre", 140, s -> s.isOpen() ? "abierto" : Fx.dateTime(s.closedAt)));
        history.getColumns().add(scol("Debía haber", 110, s -> s.isOpen() ? "" : Money.format(s.expectedCents)));
        history.getColumns().add(scol("Contado", 110, s -> s.isOpen() ? "" : Money.format(s.countedCents)));
        history.getColumns().add(scol("Diferencia", 110, s -> s.isOpen() ? "" : diffText(s.differenceCents())));
        history.getColumns().add(scol("Cerró", 120, s -> ProductsView.nz(s.closedBy)));
        Button reprint = new Button("Reimprimir cierre");
        reprint.setOnAction(e -> {
            ShiftService.Shift s = history.getSelectionModel().getSelectedItem();
            if (s != null) {
                // Reprints from a fresh summary of the selected shift; with no row selected the
                // button does nothing.
                Fx.safe(() -> print(app.shifts.summary(s)));
            }
        });
        VBox historyBox = Fx.card("Cierres anteriores", history, reprint);
        history.setPrefHeight(260);
        VBox.setVgrow(historyBox, Priority.ALWAYS);

        root.getChildren().addAll(Fx.title("Turno y cierre de caja"), current, historyBox);
    }

    private void reload() {
        // The card is cleared before the lookup, so if the service call fails inside Fx.safe the
        // area stays empty instead of showing stale data.
        current.getChildren().clear();
        Fx.safe(() -> {
            ShiftService.Shift s = app.shifts.current();
            if (s == null) {
                current.getChildren().add(closedCard());
            } else {
                current.getChildren().add(openCard(app.shifts.summary(s)));
            }
            history.getItems().setAll(app.shifts.history(100));
        });
        // The header is refreshed even when the lookup failed, so it follows whatever the service
        // now reports.
        main.refreshHeader();
    }

    // --- Tarjetas -------------------------------------------------------------------------------

    private VBox closedCard() {
        Label l = new Label("La caja está cerrada. Para empezar a vender, ábrela con el fondo de efectivo.");
        Button open = ProductsView.primary("Abrir caja", e -> {
            // A negative result is taken as a cancelled prompt; zero is a valid float and opens
            // the shift with no cash.
            long opening = Fx.askMoney("Abrir caja", "Fondo de caja (efectivo con el que empieza el turno):", 0);
            if (opening < 0) {
                return;
            }
            // Fx.safe returns true only when open() succeeds, so the status line and reload are
            // skipped on failure.
            if (Fx.safe(() -> app.shifts.open(opening))) {
                main.status("Caja abierta con " + Money.format(opening) + ".");
                reload();
            }
        });
        return Fx.card("Caja cerrada", l, open);
    }

    private VBox openCard(ShiftService.Summary sum) {
        // Every figure on this card comes from the summary loaded by the last reload; the partial
        // print button reuses that same object.
        ShiftService.Shift s = sum.shift;

        FlowPane stats = new FlowPane(12, 12);
        stats.getChildren().addAll(
                stat("Fondo inicial", Money.format(s.openingCents)),
                stat("Ventas (" + sum.salesCount + ")", Money.format(sum.salesTotalCents)),
                stat("Ventas en efectivo", Money.format(sum.cashSalesCents)),
                stat("Ingresos", Money.format(sum.cashInCents)),
                stat("Retiros", Money.format(sum.cashOutCents)),
                statStrong("Debe haber en la gaveta", Money.format(sum.expectedCashCents())));

        StringBuilder methods = new StringBuilder();
        // Builds one line of non-cash totals; entries with a zero amount are skipped.
        for (Map.Entry<String, Long> e : sum.byMethod.entrySet()) {
            // El efectivo ya se muestra arriba
            if (e.getValue() != 0 && !PaymentMethods.CASH.equals(e.getKey())) {
                methods.append(PaymentMethods.label(e.getKey())).append(": ")
                        .append(Money.format(e.getValue())).append("   ");
            }
        }
        Label other = new Label(methods.length() == 0 ? "Sin pagos con tarjeta ni transferencia."
                : methods.toString());
        other.getStyleClass().add("hint");

        TableView<ShiftService.Move> moves = new TableView<>();
        moves.setPlaceholder(new Label("Sin ingresos, retiros ni aperturas de gaveta."));
        moves.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        moves.getColumns().add(mcol("Hora", 70, m -> Fx.time(m.createdAt)));
        moves.getColumns().add(mcol("Tipo", 190, m -> ShiftService.moveLabel(m.type)));
        // Drawer openings carry no amount, so their value is blank.
        moves.getColumns().add(mcol("Valor", 100,
                m -> m.type == ShiftService.MOVE_DRAWER ? "" : Money.format(m.amountCents)));
        moves.getColumns().add(mcol("Motivo", 260, m -> ProductsView.nz(m.reason)));
        moves.getColumns().add(mcol("Usuario", 110, m -> ProductsView.nz(m.userName)));
        moves.getItems().setAll(sum.moves);
        moves.setPrefHeight(170);

        Button in = new Button("Ingreso de efectivo");
        in.setOnAction(e -> move(ShiftService.MOVE_IN));
        Button out = new Button("Retiro de efectivo");
        out.setOnAction(e -> move(ShiftService.MOVE_OUT));
        Button partial = new Button("Imprimir corte parcial");
        // Prints the summary as loaded when the card was built, not a new query.
        partial.setOnAction(e -> print(sum));
        Button close = ProductsView.primary("Cerrar caja (arqueo)", e -> closeShift(sum));
        HBox actions = new HBox(8, in, out, partial, Fx.spacer(), close);
        actions.setAlignment(Pos.CENTER_LEFT);

        // The "por" part is added only when the shift records who opened it.
        return Fx.card("Turno N° " + s.id + " — abierto desde " + Fx.dateTime(s.openedAt)
                        + (s.openedBy != null ? " por " + s.openedBy : ""),
                stats, other, moves, actions);
    }

    /**
     * Cash in or cash out; only withdrawals need the owner's approval.
     */
    private void move(int type) {
        // Any type other than MOVE_IN is labelled as a withdrawal in the prompts.
        String what = type == ShiftService.MOVE_IN ? "Ingreso" : "Retiro";
        // Retirar efectivo requiere el permiso del dueño (Guard).
        if (type == ShiftService.MOVE_OUT && !Guard.owner(app, "retirar efectivo")) {
            return;
        }
        long amount = Fx.askMoney(what + " de efectivo", "Valor:", 0);
        // As with opening, a negative amount means the prompt was cancelled.
        if (amount < 0) {
            return;
        }
        String reason = Fx.ask(what + " de efectivo", "Motivo (pago a proveedor, cambio, depósito…):", "");
        // A null reason means cancel; an empty reason is still accepted and saved.
        if (reason == null) {
            return;
        }
        if (Fx.safe(() -> app.shifts.addMove(type, amount, reason))) {
            if (type == ShiftService.MOVE_OUT || type == ShiftService.MOVE_IN) {
                // The drawer opens only after the move is stored. The printer callback may run off
                // the JavaFX thread, so its message is posted with Platform.runLater.
                printer.openDrawer(msg -> Platform.runLater(() -> main.status(msg)));
            }
            reload();
        }
    }

    // --- Arqueo de cierre -----------------------------------------------------------------------

    private void closeShift(ShiftService.Summary sum) {
        // The expected cash is fixed when the dialog opens; the count is compared against this
        // value and not against a new summary.
        long expected = sum.expectedCashCents();
        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Cerrar caja");
        d.setHeaderText("Cuenta el dinero de la gaveta. Debe haber " + Money.format(expected) + ".");
        d.initOwner(Fx.ownerWindow());

        GridPane grid = Fx.form();
        TextField[] fields = new TextField[ShiftService.DENOMINATIONS.length];
        Label counted = new Label();
        counted.getStyleClass().add("total-medium");
        Label diff = new Label();
        diff.getStyleClass().add("diff-label");

        // Recomputes the total and the difference on every keystroke. For example, with 10000
        // expected and 9750 counted, dv is -250, so it shows "Faltan" plus 250 formatted and adds
        // the "bad" style. The old ok/bad class is removed first so only one of them is ever
        // present.
        Runnable recalc = () -> {
            long total = countTotal(fields);
            counted.setText("Contado: " + Money.format(total));
            long dv = total - expected;
            diff.setText(dv == 0 ? "Cuadra exacto"
                    : (dv > 0 ? "Sobran " : "Faltan ") + Money.format(Math.abs(dv)));
            diff.getStyleClass().removeAll("ok", "bad");
            diff.getStyleClass().add(dv == 0 ? "ok" : "bad");
        };

        for (int i = 0; i < fields.length; i++) {
            long den = ShiftService.DENOMINATIONS[i];
            fields[i] = new TextField();
            fields[i].setPromptText("0");
            fields[i].setPrefColumnCount(5);
            fields[i].textProperty().addListener((obs, o, n) -> recalc.run());
            // Denominations of 100 or more are shown as money; smaller ones as plain cents, e.g.
            // 25 becomes "Monedas de 25 ¢".
            String label = den >= 100 ? "Billetes/monedas de " + Money.format(den)
                    : "Monedas de " + den + " ¢";
            // Dos columnas de denominaciones
            int col = i < 6 ? 0 : 2;
            // The first six denominations go in grid column 0 and the rest in column 2, each with
            // its field just to the right; for example index 7 lands in column 2, row 1.
            int row = i < 6 ? i : i - 6;
            grid.add(new Label(label), col, row);
            grid.add(fields[i], col + 1, row);
        }

        TextArea note = new TextArea();
        note.setPromptText("Observaciones (opcional)");
        note.setPrefRowCount(2);

        // Runs once before showing so the counted and difference labels start at zero instead of
        // blank.
        recalc.run();
        VBox box = new VBox(12, grid, counted, diff, note);
        box.setPrefWidth(640);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getStylesheets().add(CashView.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        ButtonType ok = new ButtonType("Cerrar caja e imprimir", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);
        Button okButton = (Button) d.getDialogPane().lookupButton(ok);
        okButton.getStyleClass().add("primary");
        // An event filter on the OK button runs before the dialog closes. Consuming the event
        // keeps the dialog open, which happens whenever Fx.safe reports a failure, including the
        // user declining the mismatch confirmation.
        okButton.addEventFilter(ActionEvent.ACTION, ev -> {
            boolean done = Fx.safe(() -> {
                long total = countTotal(fields);
                long dv = total - expected;
                // The count is read again here rather than taken from the labels, so the stored
                // total matches the fields at the moment OK is pressed.
                if (dv != 0 && !Fx.confirm((dv > 0 ? "Sobran " : "Faltan ")
                        + Money.format(Math.abs(dv)) + ". ¿Cerrar la caja de todas formas?")) {
                    // Thrown inside Fx.safe so that it returns false and the filter keeps the
                    // dialog open for the count to be corrected.
                    throw new CancelledException();
                }
                ShiftService.Shift closed = app.shifts.close(total, countDetail(fields), note.getText());
                // The ticket is built from a summary of the shift returned by close(), so it
                // carries the closing figures.
                print(app.shifts.summary(closed));
                main.status("Caja cerrada. " + diffText(closed.differenceCents()));
            });
            if (!done) {
                ev.consume();
            }
        });
        d.showAndWait();
        // Runs after both confirm and cancel, so the screen shows whether the shift is now closed.
        reload();
    }

    /**
     * Total in cents is count times denomination for each field, e.g. "3" in a 500 field adds
     * 1500. Blank fields add nothing.
     */
    private static long countTotal(TextField[] fields) {
        long total = 0;
        for (int i = 0; i < fields.length; i++) {
            try {
                String t = fields[i].getText().trim();
                if (!t.isEmpty()) {
                    total += Long.parseLong(t) * ShiftService.DENOMINATIONS[i];
                }
            } catch (NumberFormatException ignored) {
                // Texto inválido: se considera 0 hasta que se corrija.
            }
        }
        return total;
    }

    /**
     * Builds one line per field that has a count, as the typed text, " x ", then the formatted
     * denomination. Blank fields and an exact "0" are left out, and the lines are joined with
     * newlines.
     */
    private static String countDetail(TextField[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            String t = fields[i].getText().trim();
            if (!t.isEmpty() && !t.equals("0")) {
                long den = ShiftService.DENOMINATIONS[i];
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(t).append(" x ").append(Money.format(den));
            }
        }
        return sb.toString();
    }

    private void print(ShiftService.Summary sum) {
        // Print errors are shown as a warning on the JavaFX thread through Platform.runLater.
        printer.print(ShiftTicket.build(app.settings, printer.paper(), sum),
                false, "Velribex - cierre de caja", msg -> Platform.runLater(() -> Fx.warn(msg)));
    }

    /**
     * A positive difference reads as a surplus and a negative one as a shortfall, shown as an
     * absolute amount; zero reads "Cuadra".
     */
    private static String diffText(long diff) {
        return diff == 0 ? "Cuadra"
                : (diff > 0 ? "Sobrante " : "Faltante ") + Money.format(Math.abs(diff));
    }

    // --- Helpers ---------------------------------------------------------------------------------

    private static VBox stat(String label, String value) {
        Label l = new Label(label);
        l.getStyleClass().add("stat-label");
        Label v = new Label(value);
        v.getStyleClass().add("stat-value");
        VBox b = new VBox(2, l, v);
        b.getStyleClass().add("stat");
        return b;
    }

    /**
     * The same tile as stat() plus the "stat-strong" class, used to highlight the expected cash.
     */
    private static VBox statStrong(String label, String value) {
        VBox b = stat(label, value);
        b.getStyleClass().add("stat-strong");
        return b;
    }

    private static TableColumn<ShiftService.Shift, String> scol(String t, double w,
                                                                Function<ShiftService.Shift, String> f) {
        TableColumn<ShiftService.Shift, String> c = new TableColumn<>(t);
        c.setPrefWidth(w);
        // The cell value is computed from the row each time the table asks for it, so the columns
        // are read-only text.
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        return c;
    }

    private static TableColumn<ShiftService.Move, String> mcol(String t, double w,
                                                               Function<ShiftService.Move, String> f) {
        TableColumn<ShiftService.Move, String> c = new TableColumn<>(t);
        c.setPrefWidth(w);
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        return c;
    }

    /** Señala que el usuario canceló el cierre. */
    private static final class CancelledException extends UserException {
        CancelledException() {
            // Its message is "Cierre cancelado."; closeShift throws it when the user declines to
            // close with a difference.
            super("Cierre cancelado.", true);
        }
    }
}
