/*
 * Builds the product catalogue screen: a search box that reruns a product search on every change,
 * a table of the results, a toolbar whose buttons act on the selected row, and a summary line with
 * the product count and the inventory value at cost. Create, edit and delete go through a dialog
 * or the inventory service and, when they succeed, call reload and post a message on the main
 * window's status line. Purchases and stock adjustments are handed to InventoryView with reload as
 * the callback. The static helpers col, primary and nz are package-visible, and QuotesView reuses
 * primary.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.TaxRegime;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.service.AppServices;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Catálogo de productos: búsqueda (que acepta scanner), alta, edición, borrado,
 * ajuste de stock y entrada de mercadería.
 */
public final class ProductsView implements View {
    /**
     * Services used for searching, counting and valuing products and for deleting them.
     */
    private final AppServices app;
    /**
     * Owning window, used only to show status messages after a successful change.
     */
    private final MainWindow main;

    private final VBox root = new VBox(12);
    private final TextField search = new TextField();
    private final TableView<ProductEntity> table = new TableView<>();
    private final Label summary = new Label();

    public ProductsView(AppServices app, MainWindow main) {
        this.app = app;
        this.main = main;
        build();
    }

    @Override public Node root() { return root; }

    @Override
    public void onShow() {
        // Reloading on every show makes changes made in other views appear here. Focus is
        // requested through runLater so it is applied once the view is on screen, letting a
        // scanner type straight into the search box.
        reload();
        Platform.runLater(search::requestFocus);
    }

    private void build() {
        search.setPromptText("Buscar por nombre, código o categoría (también puedes escanear)");
        // Every change to the text, whether one typed key or a scanned code, runs a new search.
        search.textProperty().addListener((o, a, b) -> reload());
        // With zero or several matches Enter does nothing, so a scan that matches exactly one
        // product opens its editor at once.
        search.setOnAction(e -> {                         // Enter abre el único resultado
            var items = table.getItems();
            if (items.size() == 1) edit(items.get(0));
        });
        HBox.setHgrow(search, Priority.ALWAYS);

        Button add = primary("Nuevo producto (Ctrl+N)", e -> create());
        Button edit = new Button("Editar");
        edit.setOnAction(e -> edit(table.getSelectionModel().getSelectedItem()));
        Button purchase = new Button("Entrada de mercadería");
        // The current selection is passed as is, and reload is passed as the callback that
        // refreshes the table.
        purchase.setOnAction(e -> InventoryView.purchase(app, table.getSelectionModel().getSelectedItem(), this::reload));
        Button adjust = new Button("Ajustar stock");
        adjust.setOnAction(e -> InventoryView.adjust(app, table.getSelectionModel().getSelectedItem(), this::reload));
        Button delete = new Button("Eliminar");
        delete.getStyleClass().add("danger");
        delete.setOnAction(e -> delete(table.getSelectionModel().getSelectedItem()));

        HBox toolbar = new HBox(8, search, add, edit, purchase, adjust, delete);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        table.setPlaceholder(new Label("No hay productos. Crea el primero con \"Nuevo producto\"."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getColumns().add(col("Código", 150, p -> nz(p.code)));
        table.getColumns().add(col("Producto", 320, p -> p.name));
        table.getColumns().add(col("Categoría", 150, p -> nz(p.category)));
        // The price shown is the final unit price, combining the stored price, whether it already
        // includes IVA, and the effective rate that TaxRegime derives from the product's rate.
        table.getColumns().add(col("Precio", 100,
                p -> Money.format(TaxCalculator.finalUnitPriceCents(p.priceCents,
                        p.priceIncludesIva, TaxRegime.effectiveRate(p.ivaRate)))));
        table.getColumns().add(col("IVA", 60, p -> p.ivaRate + "%"));
        // A cost of zero or less is left blank rather than shown as an amount.
        table.getColumns().add(col("Costo", 90, p -> p.costCents > 0 ? Money.format(p.costCents) : ""));
        // Services have no stock to count, so the column shows the word instead of a number.
        table.getColumns().add(col("Stock", 90, p -> p.isService ? "servicio" : String.valueOf(p.stock)));
        // Rows are reused for different items as the table scrolls.
        table.setRowFactory(tv -> {
            TableRow<ProductEntity> row = new TableRow<>() {
                @Override protected void updateItem(ProductEntity p, boolean empty) {
                    super.updateItem(p, empty);
                    // The row-low class is removed before the check so a reused row does not keep
                    // the highlight of its previous item. Example: minStock 5 and stock 5 is
                    // highlighted; a negative minStock counts as 0, so only stock of 0 or less is
                    // highlighted.
                    getStyleClass().remove("row-low");
                    if (!empty && p != null && !p.isService
                            && p.stock <= Math.max(p.minStock, 0)) getStyleClass().add("row-low");
                }
            };
            row.setOnMouseClicked(e -> {
                // Empty filler rows are skipped so a double click below the last product does
                // nothing.
                if (e.getClickCount() == 2 && !row.isEmpty()) edit(row.getItem());
            });
            return row;
        });
        table.setOnKeyPressed(e -> {
            // Both keys act on the selection; edit and delete return at once when nothing is
            // selected.
            if (e.getCode() == KeyCode.ENTER) edit(table.getSelectionModel().getSelectedItem());
            else if (e.getCode() == KeyCode.DELETE) delete(table.getSelectionModel().getSelectedItem());
        });
        VBox.setVgrow(table, Priority.ALWAYS);

        summary.getStyleClass().add("hint");

        root.getChildren().addAll(Fx.title("Productos"), toolbar, table, summary);
        // The shortcut is on the root, so it works while any child such as the search box or the
        // table has focus, as long as that child does not consume the key event.
        root.setOnKeyPressed(e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.N) create();
        });
    }

    private void reload() {
        Fx.safe(() -> {
            // The table is capped at 5000 results, while the count in the summary comes from a
            // separate call without the search text and is not the number of rows shown.
            table.getItems().setAll(app.products.search(search.getText(), 5000));
            summary.setText(app.products.count() + " productos · inventario al costo "
                    + Money.format(app.products.inventoryValueCents()));
        });
    }

    private void create() {
        // A null search text is treated as empty before trimming.
        String seed = search.getText() == null ? "" : search.getText().trim();
        // The search text is passed to the dialog only when it is four or more digits, as a
        // scanned code would be. Example: "7861234" is passed; "leche" or "123" becomes "".
        ProductEntity p = ProductDialog.show(app, null, seed.matches("\\d{4,}") ? seed : "");
        if (p != null) {
            // Clearing the search also fires the text listener, which reloads the full list.
            search.clear();
            reload();
            main.status("Producto creado: " + p.name);
        }
    }

    private void edit(ProductEntity p) {
        // A null product means nothing was selected, so nothing happens.
        if (p == null) return;
        if (ProductDialog.show(app, p, null) != null) {
            reload();
            main.status("Producto guardado: " + p.name);
        }
    }

    private void delete(ProductEntity p) {
        if (p == null) return;
        // Only an owner passes this check; after that the user must also confirm.
        if (!Guard.owner(app, "eliminar productos")) return;
        if (!Fx.confirm("¿Eliminar \"" + p.name + "\"?\nLas ventas anteriores no cambian.")) return;
        // Reload and the status message happen only when Fx.safe returns true for the deletion.
        if (Fx.safe(() -> app.inventory.deleteProduct(p.id))) {
            reload();
            main.status("Producto eliminado: " + p.name);
        }
    }

    /**
     * Builds a read-only text column whose cell value is fmt applied to the row's product. Right
     * alignment is chosen by comparing the title text, so renaming Precio, Costo, Stock or IVA
     * also drops their alignment.
     */
    static TableColumn<ProductEntity, String> col(String title, double width,
                                                  Function<ProductEntity, String> fmt) {
        TableColumn<ProductEntity, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        c.setCellValueFactory(d -> new SimpleStringProperty(fmt.apply(d.getValue())));
        if (title.equals("Precio") || title.equals("Costo") || title.equals("Stock") || title.equals("IVA")) {
            c.getStyleClass().add("align-right");
        }
        return c;
    }

    /**
     * Builds a button with the primary style and the given action.
     */
    static Button primary(String text, EventHandler<ActionEvent> h) {
        Button b = new Button(text);
        b.getStyleClass().add("primary");
        b.setOnAction(h);
        return b;
    }

    /**
     * Turns null into an empty string for display.
     */
    static String nz(String s) { return s == null ? "" : s; }
}
