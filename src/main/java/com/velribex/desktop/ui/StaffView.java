/*
 * Shows staff accounts in a table and edits them through a modal dialog that checks the PIN pair
 * and saves through app.staff. onShow and every successful save or delete call reload, which
 * replaces the table rows with app.staff.all(). edit reads the current rows to decide whether it
 * is creating the very first user, so it relies on the table having been loaded. The first user is
 * forced to the owner role and is logged into StaffSession right after saving. Each completed
 * change ends with main.refreshHeader().
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.db.StaffRepo;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.UserException;

import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Administración de usuarios y PINs. */
public final class StaffView implements View {

    private final AppServices app;
    private final MainWindow main;
    private final VBox root = new VBox(12);
    /**
     * Its rows are replaced wholesale by reload, and edit treats an empty item list as "no users
     * yet", so this list is also the source for that check.
     */
    private final TableView<StaffRepo.Staff> table = new TableView<>();

    /**
     * Controls are built once here; no data is loaded until onShow calls reload.
     */
    public StaffView(AppServices app, MainWindow main) {
        this.app = app;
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

    /**
     * The discount column always shows "Sí" for owners, so they appear able to discount whatever
     * canDiscount holds.
     */
    private void build() {
        Label info = new Label("Sin usuarios, Velribex funciona sin PIN. Al crear el primero (que siempre es "
                + "dueño), Velribex pide el PIN al abrir y cada venta queda a nombre de quien la hizo. Los vendedores "
                + "necesitan el PIN de un dueño para anular, devolver, abrir la gaveta sin venta, retirar efectivo, ajustar "
                + "stock y ver reportes.");
        info.setWrapText(true);
        info.getStyleClass().add("hint");

        table.setPlaceholder(new Label("No hay usuarios: Velribex funciona sin PIN."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getColumns().add(col("Nombre", 260, s -> s.name));
        table.getColumns().add(col("Rol", 120, s -> StaffSession.roleLabel(s.role)));
        table.getColumns().add(col("Puede dar descuentos", 170,
                s -> s.role == StaffSession.ROLE_OWNER || s.canDiscount ? "Sí" : "No"));
        table.getColumns().add(col("Creado", 140, s -> Fx.date(s.createdAt)));
        // A custom row factory is needed to react to double-clicks; empty filler rows are skipped
        // so a double-click below the last user opens nothing.
        table.setRowFactory(tv -> {
            TableRow<StaffRepo.Staff> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    edit(row.getItem());
                }
            });
            return row;
        });
        VBox.setVgrow(table, Priority.ALWAYS);

        // Nuevo usuario passes null, which edit reads as create; Editar and Eliminar pass the
        // current selection, which is null when nothing is selected, so delete returns early while
        // edit opens a new-user dialog.
        Button add = ProductsView.primary("Nuevo usuario", e -> edit(null));
        Button edit = new Button("Editar");
        edit.setOnAction(e -> edit(table.getSelectionModel().getSelectedItem()));
        Button delete = new Button("Eliminar");
        delete.getStyleClass().add("danger");
        delete.setOnAction(e -> delete(table.getSelectionModel().getSelectedItem()));
        HBox bar = new HBox(8, add, edit, delete);
        bar.setAlignment(Pos.CENTER_LEFT);

        root.getChildren().addAll(Fx.title("Usuarios"), info, bar, table);
    }

    private void reload() {
        Fx.safe(() -> table.getItems().setAll(app.staff.all()));
    }

    private void edit(StaffRepo.Staff existing) {
        boolean isNew = existing == null;
        StaffRepo.Staff s = isNew ? new StaffRepo.Staff() : existing;
        // first is true only when the table currently holds no rows, so it reflects the last
        // reload rather than a fresh query.
        boolean first = table.getItems().isEmpty(); // el primero siempre es dueño

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle(isNew ? "Nuevo usuario" : "Editar usuario");
        d.setHeaderText(first
                ? "El primer usuario es el DUEÑO. Desde ahora Velribex pedirá el PIN al abrir." : null);
        d.initOwner(Fx.ownerWindow());

        TextField name = new TextField(s.name);
        ComboBox<String> role = new ComboBox<>();
        role.getItems().setAll("Dueño", "Vendedor");
        // Role codes are used directly as combo indices here and in the save handler, so
        // ROLE_OWNER and ROLE_SELLER must match the positions of "Dueño" and "Vendedor". New users
        // default to owner only when first; existing users show their stored role.
        role.getSelectionModel().select(isNew
                ? (first ? StaffSession.ROLE_OWNER : StaffSession.ROLE_SELLER) : s.role);
        // The first user cannot change role, which keeps the owner-first rule the info text
        // describes.
        role.setDisable(first);
        PasswordField pin = new PasswordField();
        // For an existing user an empty PIN field is passed to save as an empty string, and the
        // prompt tells the user this leaves the PIN unchanged.
        pin.setPromptText(isNew ? "4 a 6 números" : "Déjalo vacío para no cambiarlo");
        PasswordField pin2 = new PasswordField();
        pin2.setPromptText("Repite el PIN");
        CheckBox discount = new CheckBox("Puede dar descuentos sin autorización");
        discount.setSelected(s.canDiscount);

        GridPane f = Fx.form();
        Fx.row(f, 0, "Nombre", name);
        Fx.row(f, 1, "Rol", role);
        Fx.row(f, 2, "PIN", pin);
        Fx.row(f, 3, "Confirmar PIN", pin2);
        Fx.row(f, 4, "", discount);
        f.setPrefWidth(460);
        d.getDialogPane().setContent(f);

        ButtonType save = new ButtonType("Guardar", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        Button ok = (Button) d.getDialogPane().lookupButton(save);
        // The filter runs before the dialog closes on OK. Consuming the event when Fx.safe reports
        // failure keeps the dialog open with the typed values, so a mismatch or a rejected save
        // can be corrected. Example: PIN 1234 and confirmation 1243 throw UserException before any
        // field of s is touched.
        ok.addEventFilter(ActionEvent.ACTION, ev -> {
            boolean done = Fx.safe(() -> {
                if (!pin.getText().equals(pin2.getText())) {
                    throw new UserException("Los dos PIN no coinciden.");
                }
                // Fields are copied only after the PIN pair matches; for an existing user s is the
                // table's own row object, so these assignments change it in place before save
                // runs.
                s.name = name.getText();
                s.role = role.getSelectionModel().getSelectedIndex();
                s.canDiscount = discount.isSelected();
                app.staff.save(s, pin.getText());
            });
            if (!done) {
                ev.consume();
            }
        });

        // Only the save button counts; since the filter blocks closing on failure, reaching this
        // branch with save means app.staff.save completed.
        if (d.showAndWait().filter(b -> b == save).isPresent()) {
            reload();
            if (first) {
                // El que se acaba de crear arranca la sesión sin volver a pedir PIN.
                Fx.safe(() -> StaffSession.login(new StaffSession.Actor(s.id, s.name, s.role, s.canDiscount)));
                Fx.info("Listo. Desde ahora Velribex pedirá el PIN al abrir. No olvides tu PIN de dueño.");
            }
            // The header is refreshed after every saved change, whether or not it was the first
            // user.
            main.refreshHeader();
        }
    }

    private void delete(StaffRepo.Staff s) {
        if (s == null) {
            return;
        }
        if (!Fx.confirm("¿Eliminar a " + s.name + "? Sus ventas anteriores no cambian.")) {
            return;
        }
        // Reload and header refresh happen only when the delete succeeded; if
        // app.staff.isEnabled() is then false, a notice says no users remain and PINs are no
        // longer asked.
        if (Fx.safe(() -> app.staff.delete(s))) {
            reload();
            main.refreshHeader();
            if (!app.staff.isEnabled()) {
                Fx.info("Ya no hay usuarios: Velribex funciona sin PIN.");
            }
        }
    }

    private static TableColumn<StaffRepo.Staff, String> col(
            String t, double w, Function<StaffRepo.Staff, String> f) {
        TableColumn<StaffRepo.Staff, String> c = new TableColumn<>(t);
        c.setPrefWidth(w);
        // Each cell gets a new SimpleStringProperty computed once from the row, so values do not
        // update live; changes appear only after reload resets the items.
        c.setCellValueFactory(d -> new SimpleStringProperty(f.apply(d.getValue())));
        return c;
    }
}
