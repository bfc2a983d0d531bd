/*
 * Builds a modal form that creates a new product or edits the given one in place. Price, the
 * IVA-included flag and the rate drive a preview that TaxCalculator recomputes on every change.
 * Saving happens inside an event filter on Guardar: the fields are copied into the entity and
 * validated, then the entity goes to the inventory service to be created or updated. When Fx.safe
 * reports a failure, the event is consumed and the dialog stays open. The caller gets the entity
 * back only when Guardar closed the dialog.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.UserException;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Create or edit one product, with the tax arithmetic shown live as the operator types it.
 *
 * As the price is typed, the dialog prints what the customer pays and the price without IVA.
 *
 * {@code ProductDialog.show(...)} returns the saved product, or null when cancelled.
 */
public final class ProductDialog {

    private ProductDialog() {}

    /** Create or edit a product; returns the saved product, or null when cancelled. */
    public static ProductEntity show(AppServices app, ProductEntity product, String presetCode) {
        boolean isNew = product == null;
        // When editing, p is the caller's own object, so the save step writes straight into it,
        // and fields assigned before a validation error stay assigned.
        ProductEntity p = isNew ? new ProductEntity() : product;

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle(isNew ? "Nuevo producto" : "Editar producto");
        d.setHeaderText(null);
        d.initOwner(Fx.ownerWindow());

        // Only a new product takes presetCode; an edit shows the stored code. nz turns null into
        // an empty field.
        TextField code = new TextField(isNew ? nz(presetCode) : nz(p.code));
        code.setPromptText("Escanéalo aquí o escribe un código (opcional)");

        TextField name = new TextField(nz(p.name));

        ComboBox<String> category = new ComboBox<>();
        category.setEditable(true);
        Fx.safe(() -> category.getItems().setAll(app.products.categories()));
        // The combo is editable, so a category not in the list can be typed; saving reads the
        // editor text, not the selected item.
        category.setValue(nz(p.category));
        category.setMaxWidth(Double.MAX_VALUE);

        TextField price = new TextField(isNew ? "" : Money.toPlain(p.priceCents));
        price.setPromptText("0.00");

        CheckBox includesIva = new CheckBox("El precio ya incluye IVA (precio de venta al público)");
        // New items default to a price that already includes IVA.
        includesIva.setSelected(isNew || p.priceIncludesIva);

        ComboBox<Integer> rate = new ComboBox<>();
        rate.getItems().setAll(15, 5, 0);
        // New products start at 15; an edit shows the stored rate, even one outside the three
        // offered.
        rate.setValue(isNew ? 15 : p.ivaRate);
        rate.setConverter(new StringConverter<Integer>() {
            @Override public String toString(Integer v) { return v == null ? "" : "IVA " + v + "%"; }
            @Override public Integer fromString(String s) { return null; }
        });

        // A zero cost shows as blank so the prompt text is visible; minStock below does the same.
        TextField cost = new TextField(isNew || p.costCents == 0 ? "" : Money.toPlain(p.costCents));
        cost.setPromptText("Costo de compra sin IVA (opcional)");

        TextField stock = new TextField(isNew ? "0" : String.valueOf(p.stock));
        stock.setDisable(!isNew);   // stock moves through Inventario after creation

        TextField minStock = new TextField(isNew || p.minStock == 0 ? "" : String.valueOf(p.minStock));
        minStock.setPromptText("Avisar cuando quede esta cantidad");

        CheckBox service = new CheckBox("Es un servicio (no lleva stock)");
        service.setSelected(!isNew && p.isService);
        // The binding takes over from the setDisable above. The second operand has no
        // dependencies, so it is constant: stock is editable only for a new, non-service product.
        stock.disableProperty().bind(service.selectedProperty().or(
                Bindings.createBooleanBinding(() -> !isNew)));

        // --- Live preview of the customer-facing price ---
        Label preview = new Label();
        preview.getStyleClass().add("hint");
        // Any failure while parsing or computing blanks the preview instead of showing an error,
        // so half-typed prices such as "12." do no harm.
        Runnable updatePreview = () -> {
            try {
                long cents = Money.parseToCents(price.getText());
                // A missing rate previews as 0 here, while saving stores 15.
                int r = rate.getValue() == null ? 0 : rate.getValue();
                long finalPrice = TaxCalculator.finalUnitPriceCents(cents, includesIva.isSelected(), r);
                long base = TaxCalculator.baseUnitPriceCents(cents, includesIva.isSelected(), r);
                preview.setText("El cliente paga " + Money.format(finalPrice)
                        + "  (sin IVA " + Money.format(base) + ")");
            } catch (Exception e) {
                preview.setText("");
            }
        };
        price.textProperty().addListener((o, a, b) -> updatePreview.run());
        includesIva.selectedProperty().addListener((o, a, b) -> updatePreview.run());
        rate.valueProperty().addListener((o, a, b) -> updatePreview.run());
        // Run once up front so an edited product shows its preview before anything is typed.
        updatePreview.run();

        GridPane f = Fx.form();
        int r = 0;
        Fx.row(f, r++, "Código de barras", code);
        Fx.row(f, r++, "Nombre *", name);
        Fx.row(f, r++, "Categoría", category);
        Fx.row(f, r++, "Precio *", price);
        Fx.row(f, r++, "", includesIva);
        Fx.row(f, r++, "Tarifa", rate);
        Fx.row(f, r++, "", preview);
        Fx.row(f, r++, "Costo", cost);
        Fx.row(f, r++, isNew ? "Stock inicial" : "Stock", stock);
        if (!isNew) Fx.row(f, r++, "", hint("El stock se cambia en Inventario (entrada de mercadería o ajuste)."));
        Fx.row(f, r++, "Stock mínimo", minStock);
        // The last row uses r without incrementing it.
        Fx.row(f, r, "", service);

        VBox box = new VBox(10, f);
        box.setPrefWidth(560);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getStylesheets().add(
                ProductDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        ButtonType save = new ButtonType("Guardar", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        Button saveButton = (Button) d.getDialogPane().lookupButton(save);
        saveButton.getStyleClass().add("primary");

        // Validate and save while the dialog is still open; on error the event is consumed
        // so the dialog stays open.
        saveButton.addEventFilter(ActionEvent.ACTION, ev -> {
            // Checks run in this order, so an empty name is reported before a bad price or cost.
            boolean ok = Fx.safe(() -> {
                p.code = code.getText() == null ? null : code.getText().trim();
                p.name = name.getText() == null ? "" : name.getText().trim();
                if (p.name.isEmpty()) throw new UserException("Escribe el nombre del producto.");
                p.category = category.getEditor().getText();
                p.priceCents = Fx.money(price, "el precio", true);
                p.priceIncludesIva = includesIva.isSelected();
                p.ivaRate = rate.getValue() == null ? 15 : rate.getValue();
                p.costCents = Fx.money(cost, "el costo", false);
                p.isService = service.isSelected();
                // A negative minimum is clamped, for example -3 becomes 0.
                p.minStock = Math.max(0, Fx.integer(minStock, "el stock mínimo"));
                if (isNew) {
                    // A service always gets stock 0, whatever the field holds.
                    p.stock = p.isService ? 0 : Fx.integer(stock, "el stock inicial");
                    if (p.stock < 0) throw new UserException("El stock inicial no puede ser negativo.");
                    // Only this branch creates a product; editing goes through updateProduct with
                    // the same entity.
                    app.inventory.createProduct(p);
                } else {
                    app.inventory.updateProduct(p);
                }
            });
            // Consuming the event keeps the dialog open, so the operator can correct the fields
            // and press Guardar again.
            if (!ok) ev.consume();
        });

        // Focus goes to the code field for a new product with no preset code, and to the name
        // otherwise. runLater defers the call until the dialog is showing.
        Platform.runLater(() -> (isNew && nz(presetCode).isEmpty() ? code : name).requestFocus());

        Optional<ButtonType> res = d.showAndWait();
        // Cancel or closing the window returns null, but fields changed by an earlier failed save
        // remain on an edited entity.
        return (res.isPresent() && res.get() == save) ? p : null;
    }

    private static Label hint(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("hint");
        l.setWrapText(true);
        return l;
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
