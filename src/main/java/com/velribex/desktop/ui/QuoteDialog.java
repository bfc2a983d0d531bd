/*
 * Shows a modal dialog that collects what is needed to save a proforma and returns a Result, or
 * null when the dialog is not confirmed with its save button. Pressing Enter in the document field
 * validates it and, when a customer with that document exists, fills in name, email and phone. On
 * save, a customer is built from the form only when the no-client box is unchecked and the name is
 * not blank, and a customer with a valid document is also upserted into the customer repository.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.DocumentValidator;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.service.AppServices;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Datos para guardar una proforma: cliente opcional, vigencia y nota. */
final class QuoteDialog {
    /**
     * Only the static ask method is used.
     */
    private QuoteDialog() {}

    /** Resultado del diálogo; {@code customer} null = sin datos de cliente. */
    static final class Result {
        CustomerRepo.Customer customer;
        int validDays;
        String note;
    }

    static Result ask(AppServices app) {
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(Fx.ownerWindow());
        d.setTitle("Guardar proforma");
        d.setHeaderText("Proforma / cotización (no es factura)");

        CheckBox noClient = new CheckBox("Sin datos del cliente");
        TextField doc = new TextField();
        doc.setPromptText("Cédula o RUC (Enter busca) — opcional");
        TextField name = new TextField();
        TextField email = new TextField();
        TextField phone = new TextField();
        Label hint = new Label();
        hint.getStyleClass().add("hint");

        GridPane form = Fx.form();
        Fx.row(form, 0, "Documento", doc);
        Fx.row(form, 1, "", hint);
        Fx.row(form, 2, "Nombre", name);
        Fx.row(form, 3, "Correo", email);
        Fx.row(form, 4, "Teléfono", phone);
        // Checking the box disables the whole form grid; the values already typed stay in the
        // fields but are ignored on save.
        noClient.selectedProperty().addListener((o, a, b) -> form.setDisable(b));
        // An invalid document only shows the validator's error and leaves the fields alone. A
        // valid one either fills the fields from the stored customer, with a null email or phone
        // shown as empty, or just labels the document type as valid. In both valid cases focus
        // moves to the name field.
        doc.setOnAction(e -> Fx.safe(() -> {
            DocumentValidator.Result det = DocumentValidator.detect(doc.getText());
            if (!det.valid) { hint.setText(det.error); return; }
            CustomerRepo.Customer c = app.customers.byDocument(det.document);
            if (c != null) {
                name.setText(c.name);
                email.setText(c.email == null ? "" : c.email);
                phone.setText(c.phone == null ? "" : c.phone);
                hint.setText("Cliente encontrado");
            } else {
                hint.setText(DocumentValidator.typeLabel(det.type) + " válido");
            }
            name.requestFocus();
        }));

        // The spinner runs from 1 to 365 days and starts at the quote service's default.
        Spinner<Integer> days = new Spinner<>(1, 365, app.quotes.defaultValidDays());
        days.setEditable(true);
        TextField note = new TextField();
        note.setPromptText("Ej. entrega en 3 días, precio incluye instalación");

        VBox box = new VBox(10, noClient, form,
                new HBox(8, new Label("Válida por"), days, new Label("días")),
                new Label("Nota (opcional)"), note);
        box.setPrefWidth(480);
        d.getDialogPane().setContent(box);

        ButtonType ok = new ButtonType("Guardar proforma", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);
        // Deferred so the focus request takes effect once the dialog is showing.
        Platform.runLater(doc::requestFocus);
        // Closing the dialog without a button gives an empty result, which is treated as cancel.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ok) return null;

        Result r = new Result();
        r.validDays = days.getValue();
        r.note = note.getText();
        // A blank name means no customer, even if a document was typed.
        if (!noClient.isSelected() && !name.getText().isBlank()) {
            CustomerRepo.Customer c = new CustomerRepo.Customer();
            // The document is validated again here rather than reusing the Enter lookup, so a
            // document typed without pressing Enter is still checked.
            DocumentValidator.Result det = DocumentValidator.detect(doc.getText());
            // An invalid document is kept as typed, trimmed, with the final-consumer type.
            c.idType = det.valid ? det.type : DocumentValidator.TYPE_CONSUMIDOR_FINAL;
            c.document = det.valid ? det.document : doc.getText().trim();
            c.name = name.getText().trim();
            // Blank optional fields are stored as null rather than as empty strings.
            c.email = email.getText().isBlank() ? null : email.getText().trim();
            c.phone = phone.getText().isBlank() ? null : phone.getText().trim();
            r.customer = c;
            // Only customers with a valid document are saved; any exception from the upsert is
            // swallowed, and the customer is still returned with the result.
            if (det.valid) try { app.customers.upsert(c); } catch (Exception ignored) {}
        }
        return r;
    }
}
