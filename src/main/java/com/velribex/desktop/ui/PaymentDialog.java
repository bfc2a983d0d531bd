package com.velribex.desktop.ui;

import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.SaleService;
import com.velribex.desktop.service.UserException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Checkout in one modal: pick method, if cash what the customer hands over and what change
 * is due, and optionally the customer the invoice is issued to.
 *
 * With electronic billing on and "Consumidor final" checked, the dialog warns and asks for
 * confirmation before charging.
 *
 * {@code PaymentDialog.show(...)} returns a {@link Result} or null when cancelled.
 */
public final class PaymentDialog {

    private PaymentDialog() {}

    /** Ask for payment with no customer preloaded; see {@link #show(AppServices, long, CustomerRepo.Customer)}. */
    public static Result show(AppServices app, long totalCents) {
        return show(app, totalCents, null);
    }

    /**
     * Ask for payment. Shows the total big, the payment methods, the received/change pair for
     * cash, and the customer block — disabled while "Consumidor final" is checked, which is the
     * default. {@code preset}, when it has a document, fills the customer fields.
     */
    public static Result show(AppServices app, long totalCents, CustomerRepo.Customer preset) {
        // The returned Result is built from the controls when OK is accepted; cancelling or
        // closing the dialog makes show return null.
        Dialog<Result> d = new Dialog<>();
        d.setTitle("Cobrar");
        d.setHeaderText(null);
        d.initOwner(Fx.ownerWindow());

        // --- Total, the number the dialog exists to show ---
        Label totalLabel = new Label(Money.format(totalCents));
        totalLabel.getStyleClass().add("total-big");
        Label caption = new Label("Total a cobrar");
        caption.getStyleClass().add("total-caption");

        // --- Payment method, one tap, not a dropdown to scroll through ---
        ToggleGroup methods = new ToggleGroup();
        HBox methodRow = new HBox(8);
        String[] labels = PaymentMethods.labels();
        for (int i = 0; i < labels.length; i++) {
            ToggleButton b = new ToggleButton(labels[i]);
            // Each button carries its method code, taken from ALL_CODES at the same index as its
            // label, so both lists must keep the same order.
            b.setUserData(PaymentMethods.ALL_CODES.get(i));
            b.setToggleGroup(methods);
            b.getStyleClass().add("method-button");
            methodRow.getChildren().add(b);
            // The first method starts selected. The selection listener is added later, so the cash
            // box starts visible whichever method comes first.
            if (i == 0) b.setSelected(true);
        }

        // --- Cash: what they hand over, and the change due ---
        TextField received = new TextField();
        received.setPromptText("Efectivo recibido (vacío = exacto)");
        received.getStyleClass().add("money-big");
        Label change = new Label("Vuelto: $0.00");
        change.getStyleClass().add("change-big");

        // Quick buttons that set "received" to the exact total or to a bill that covers it.
        FlowPane quick = new FlowPane(8, 8);
        Button exact = new Button("Exacto");
        exact.setOnAction(e -> received.setText(Money.toPlain(totalCents)));
        quick.getChildren().add(exact);
        // Bill amounts are in cents, like totalCents. Only bills that cover the total get a
        // button: a total of 1250 shows 2000, 5000 and 10000.
        for (long bill : new long[]{500, 1000, 2000, 5000, 10000}) {
            if (bill >= totalCents) {
                Button b = new Button(Money.format(bill));
                b.setOnAction(e -> received.setText(Money.toPlain(bill)));
                quick.getChildren().add(b);
            }
        }
        // The change label is recomputed on every keystroke; text that does not parse shows $0.00
        // (see changeText).
        received.textProperty().addListener((obs, o, v) -> change.setText(changeText(v, totalCents)));

        VBox cashBox = new VBox(8, received, quick, change);
        methods.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            // A ToggleButton in a group can be clicked off, leaving nothing selected. Reselecting
            // the old one keeps build from reading a null toggle and fires this listener again
            // with a real method.
            if (newToggle == null) {
                // Keep a method selected when the current one is tapped off.
                oldToggle.setSelected(true);
                return;
            }
            // Only cash shows the received/change block.
            boolean cash = PaymentMethods.CASH.equals(newToggle.getUserData());
            cashBox.setVisible(cash);
            cashBox.setManaged(cash);
            // Unlike cfVisible, there is no null check: the method can only change once the dialog
            // is showing.
            d.getDialogPane().getScene().getWindow().sizeToScene();
        });

        // --- Customer ---
        CheckBox finalConsumer = new CheckBox("Consumidor final");
        finalConsumer.setSelected(true);

        TextField doc = new TextField();
        doc.setPromptText("Cédula, RUC o pasaporte (Enter busca)");
        TextField name = new TextField();
        TextField email = new TextField();
        TextField phone = new TextField();
        TextField address = new TextField();
        Label docHint = new Label();
        docHint.getStyleClass().add("hint");

        GridPane clientForm = Fx.form();
        int r = 0;
        Fx.row(clientForm, r++, "Documento", doc);
        Fx.row(clientForm, r++, "", docHint);
        Fx.row(clientForm, r++, "Nombre", name);
        Fx.row(clientForm, r++, "Correo", email);
        Fx.row(clientForm, r++, "Teléfono", phone);
        Fx.row(clientForm, r++, "Dirección", address);
        // Starts disabled to match the checked box, because the listener below only reacts to
        // later changes.
        clientForm.setDisable(true);

        finalConsumer.selectedProperty().addListener((obs, o, final_) -> {
            clientForm.setDisable(final_);
            // Focus is requested on a later pulse, after the checkbox event has been handled.
            if (!final_) Platform.runLater(doc::requestFocus);
        });

        // Validate while typing and show the detected document type.
        doc.textProperty().addListener((obs, o, v) -> {
            // detect also runs on null or blank text; the blank check below then discards its
            // result.
            DocumentValidator.Result res = DocumentValidator.detect(v);
            if (v == null || v.trim().isEmpty()) { docHint.setText(""); return; }
            docHint.setText(res.valid
                    ? DocumentValidator.typeLabel(res.type) + " válido"
                    : res.error);
        });
        // Enter looks up a known customer by document.
        doc.setOnAction(e -> Fx.safe(() -> {
            // An invalid document does nothing, not even move focus. When a customer is found, the
            // typed fields are overwritten. When none is found, they are kept and focus still
            // moves to the name.
            DocumentValidator.Result res = DocumentValidator.detect(doc.getText());
            if (!res.valid) return;
            CustomerRepo.Customer c = app.customers.byDocument(res.document);
            if (c != null) {
                name.setText(c.name);
                email.setText(nz(c.email));
                phone.setText(nz(c.phone));
                address.setText(nz(c.address));
                docHint.setText("Cliente encontrado");
            }
            name.requestFocus();
        }));

        // A preset customer unchecks "consumidor final" and fills the form.
        if (preset != null && preset.document != null && !preset.document.isBlank()) {
            finalConsumer.setSelected(false);
            doc.setText(preset.document);
            name.setText(nz(preset.name));
            email.setText(nz(preset.email));
            phone.setText(nz(preset.phone));
            address.setText(nz(preset.address));
        }

        // Read once; a billing config change while the dialog is open is not picked up.
        boolean electronic = app.sri.config().enabled;
        Label cfWarn = new Label("Se emitirá factura electrónica a CONSUMIDOR FINAL. El SRI no permite "
                + "anularla ni corregirla con nota de crédito.");
        cfWarn.setWrapText(true);

        Button addClient = new Button("Poner datos del cliente");
        addClient.setOnAction(e -> finalConsumer.setSelected(false));
        VBox cfBox = new VBox(6, cfWarn, addClient);
        cfBox.getStyleClass().add("warn-banner");
        // Shown exactly when it applies: electronic billing on AND nobody identified.
        Runnable cfVisible = () -> {
            boolean show = electronic && finalConsumer.isSelected();
            cfBox.setVisible(show);
            cfBox.setManaged(show);
            // The first run happens before the dialog is shown, when the scene or window may not
            // exist yet.
            if (d.getDialogPane().getScene() != null
                    && d.getDialogPane().getScene().getWindow() != null) {
                d.getDialogPane().getScene().getWindow().sizeToScene();
            }
        };
        finalConsumer.selectedProperty().addListener((obs, o, v) -> cfVisible.run());
        cfVisible.run();

        VBox content = new VBox(14,
                new VBox(2, caption, totalLabel),
                Fx.card("Forma de pago", methodRow, cashBox),
                Fx.card("Cliente", finalConsumer, cfBox, clientForm));
        content.setPadding(new Insets(6));
        content.setPrefWidth(560);
        d.getDialogPane().setContent(content);
        d.getDialogPane().getStylesheets().add(
                PaymentDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        ButtonType ok = new ButtonType("Cobrar (Enter)", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);
        Button okButton = (Button) d.getDialogPane().lookupButton(ok);
        okButton.getStyleClass().add("primary");

        // Validation errors consume the event so the dialog stays open.
        okButton.addEventFilter(ActionEvent.ACTION, ev -> {
            if (!Fx.safe(() -> build(methods, received, totalCents,
                    finalConsumer, doc, name, email, phone, address))) { ev.consume(); return; }
            // Declining unchecks Consumidor final: the form is enabled, the warning hides, and the
            // dialog stays open for the customer data.
            if (electronic && finalConsumer.isSelected() && !confirmFinalConsumer(app)) {
                ev.consume();
                finalConsumer.setSelected(false);
            }
        });

        d.setResultConverter(bt -> {
            if (bt != ok) return null;
            try {
                return build(methods, received, totalCents, finalConsumer,
                        doc, name, email, phone, address);
            } catch (Exception e) {
                // Not reached in practice: the filter has already run build on the same inputs.
                return null;   // filter above has already shown it
            }
        });

        received.setOnKeyPressed(e -> {
            // Enter in the cash field goes through the OK button, so it gets the same validation
            // and confirmation, once: the key goes no further to the default button.
            if (e.getCode() == KeyCode.ENTER) { okButton.fire(); e.consume(); }
        });
        Platform.runLater(received::requestFocus);

        return d.showAndWait().orElse(null);
    }

    /**
     * Asks before invoicing to consumidor final. The question can be turned off with
     * "No volver a preguntar"; returns true when the invoice should go out as is.
     */
    private static boolean confirmFinalConsumer(AppServices app) {
        // A missing setting counts as true, so the question is asked until it is turned off.
        if (!app.settings.getBool(Settings.CONFIRM_FINAL_CONSUMER, true)) return true;
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.initOwner(Fx.ownerWindow());
        a.setTitle("Factura a consumidor final");
        a.setHeaderText("¿Emitir la factura a CONSUMIDOR FINAL?");
        CheckBox never = new CheckBox("No volver a preguntar (se puede activar en Configuración › SRI)");
        Label msg = new Label("Una vez autorizada por el SRI no se puede anular ni corregir con nota de crédito."
                + "\nSi el cliente quiere factura con sus datos, elige «Poner datos del cliente».");
        msg.setWrapText(true);
        a.getDialogPane().setContent(new VBox(12, msg, never));
        ButtonType yes = new ButtonType("Sí, emitir", ButtonBar.ButtonData.OK_DONE);
        ButtonType data = new ButtonType("Poner datos del cliente", ButtonBar.ButtonData.CANCEL_CLOSE);
        a.getButtonTypes().setAll(yes, data);
        // Closing the alert without choosing counts as "Poner datos del cliente".
        boolean ok = a.showAndWait().orElse(data) == yes;
        // "No volver a preguntar" is saved only when the answer is yes. A failed save does not
        // stop the sale.
        if (ok && never.isSelected()) {
            Fx.safe(() -> app.settings.putBool(Settings.CONFIRM_FINAL_CONSUMER, false));
        }
        return ok;
    }

    /**
     * Throws UserException on invalid input and has no side effects; it is run twice per accepted
     * OK.
     */
    private static Result build(ToggleGroup methods, TextField received, long totalCents,
                                CheckBox finalConsumer, TextField doc, TextField name,
                                TextField email, TextField phone, TextField address) {
        Result r = new Result();
        r.payment = new SaleService.Payment();
        r.payment.method = (String) methods.getSelectedToggle().getUserData();

        if (PaymentMethods.CASH.equals(r.payment.method)) {
            // An empty field reads as 0, meaning the exact amount. For a total of 1250, received
            // 1000 is refused, 0 passes, and 2000 leaves 750 change.
            long rec = Fx.money(received, "el efectivo recibido", false);
            if (rec > 0 && rec < totalCents) {
                throw new UserException("El efectivo recibido es menor que el total.");
            }
            // Only set for cash; other methods leave receivedCents as SaleService.Payment
            // initialises it.
            r.payment.receivedCents = rec;   // 0 = exact amount
        }

        if (!finalConsumer.isSelected()) {
            DocumentValidator.Result res = DocumentValidator.detect(doc.getText());
            if (!res.valid) throw new UserException(res.error);
            // A document detected as the final consumer is refused here; the operator must enter a
            // real document or check Consumidor final.
            if (DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(res.type)) {
                throw new UserException("Escribe la cédula, RUC o pasaporte, o marca Consumidor final.");
            }
            if (name.getText() == null || name.getText().trim().isEmpty()) {
                throw new UserException("Escribe el nombre del cliente.");
            }
            CustomerRepo.Customer c = new CustomerRepo.Customer();
            c.idType = res.type;
            c.document = res.document;
            c.name = name.getText().trim();
            // Email, phone and address are kept as typed, untrimmed; empty fields give empty
            // strings, not null.
            c.email = email.getText();
            c.phone = phone.getText();
            c.address = address.getText();
            r.customer = c;
        }
        return r;
    }

    /**
     * For a total of 1250: "10.00" gives Falta $2.50 and "20.00" gives Vuelto $7.50.
     */
    private static String changeText(String received, long totalCents) {
        try {
            long rec = Money.parseToCents(received);
            if (rec < totalCents) return "Falta: " + Money.format(totalCents - rec);
            return "Vuelto: " + Money.format(rec - totalCents);
        } catch (NumberFormatException e) {
            return "Vuelto: $0.00";
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /** What the cashier committed to: how it is paid and who it is for. */
    public static final class Result {
        /**
         * Always set by build; customer below is left null when Consumidor final is checked.
         */
        public SaleService.Payment payment;
        /** Null means Consumidor final. */
        public CustomerRepo.Customer customer;
    }
}
