/*
 * Builds a JavaFX side panel that lists the active notes from the note service as colored cards,
 * lets the user create, edit, complete or delete them in a dialog, and raises a beep plus an
 * information alert once a note's reminder time has passed. A 15-second Timeline started in the
 * constructor keeps calling reload, which rebuilds every card, and then checkReminders, which
 * records sync ids in the alerted set so each note alerts at most once per session. The panel
 * switches between a full view and a narrow strip holding a show button and the note count. The
 * hidden choice is saved under a settings key and applied again at construction.
 */
package com.velribex.desktop.ui;

import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.NoteService;

import java.awt.Toolkit;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Panel lateral de Notas.
 *
 * Avisa (beep + ventana) cuando se cumple el recordatorio de una nota. En la
 * primera revisión solo se avisan los recordatorios vencidos hace 10 minutos o
 * menos.
 *
 * Se puede ocultar, dejando solo un botón para verlas y la cantidad de notas.
 */
public final class NotesPanel {

    /**
     * Settings key for the hidden state; the constructor reads it with a default of false and
     * setHidden writes it.
     */
    private static final String HIDDEN = "notes.hidden";
    /**
     * Used both to format times and to parse the hour typed in the dialog, so input must be
     * two-digit hours and minutes.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_HM = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    private final AppServices app;
    /**
     * Holds exactly one child at a time, either the open view or the collapsed strip, because
     * apply uses setAll.
     */
    private final VBox root = new VBox(10);
    /**
     * Emptied and refilled with cards on every reload.
     */
    private final VBox list = new VBox(10);
    private final VBox open = new VBox(10);
    /**
     * Kept as a field so the collapsed strip, which apply rebuilds on each hide, reuses the same
     * button and count label.
     */
    private final Button showButton = new Button("📝");
    private final Label count = new Label();

    /** Notas ya avisadas esta sesión, para no repetirles el aviso. */
    private final Set<String> alerted = new HashSet<>();

    /** En la primera revisión no se avisan los recordatorios vencidos hace más de 10 minutos. */
    private boolean first = true;

    public NotesPanel(AppServices app) {
        this.app = app;

        Label title = new Label("📝 Notas");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        // Passing null puts the dialog in create mode.
        Button add = ProductsView.primary("+ Nota", e -> edit(null));
        Button hide = new Button("›");
        hide.setTooltip(new Tooltip("Ocultar las notas"));
        hide.setOnAction(e -> setHidden(true));
        HBox head = new HBox(8, title, Fx.spacer(), add, hide);
        head.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label("Se ven también en los celulares.");
        hint.getStyleClass().add("hint");

        ScrollPane sp = new ScrollPane(list);
        sp.setFitToWidth(true);
        sp.getStyleClass().add("plain-scroll");
        VBox.setVgrow(sp, Priority.ALWAYS);

        open.getChildren().addAll(head, hint, sp);
        VBox.setVgrow(open, Priority.ALWAYS);
        open.setPrefWidth(270);
        open.setMinWidth(240);

        showButton.setTooltip(new Tooltip("Ver las notas"));
        showButton.setOnAction(e -> setHidden(false));
        showButton.setStyle("-fx-font-size: 18px;");
        count.setStyle("-fx-font-weight: bold; -fx-text-fill: #B45309;");

        root.getStyleClass().add("notes-panel");
        root.setPadding(new Insets(14, 12, 14, 12));

        // Applies the saved state before the first reload, so the panel opens the way the user
        // left it.
        apply(app.settings.getBool(HIDDEN, false));

        // Cada 15 s recarga las notas y avisa de los recordatorios cumplidos.
        Timeline t = new Timeline(new KeyFrame(Duration.seconds(15), e -> {
            reload();
            checkReminders();
        }));
        // Nothing here keeps or stops the timeline, so it runs for as long as the application
        // does.
        t.setCycleCount(Timeline.INDEFINITE);
        t.play();

        // Immediate first pass so notes and due reminders do not wait 15 seconds; this is the only
        // pass that runs with first set to true.
        reload();
        checkReminders();
    }

    public Node root() {
        return root;
    }

    private void setHidden(boolean h) {
        Fx.safe(() -> app.settings.putBool(HIDDEN, h));
        // apply runs whatever Fx.safe returns, so the view changes even if the setting is not
        // stored.
        apply(h);
    }

    private void apply(boolean hidden) {
        if (hidden) {
            VBox strip = new VBox(6, showButton, count);
            strip.setAlignment(Pos.TOP_CENTER);
            // setAll removes the open view, which stays in its field and can be shown again
            // unchanged.
            root.getChildren().setAll(strip);
            root.setPrefWidth(56);
            root.setMinWidth(56);
        } else {
            root.getChildren().setAll(open);
            root.setPrefWidth(280);
            root.setMinWidth(250);
        }
    }

    public void reload() {
        Fx.safe(() -> {
            List<NoteService.Note> notes = app.notes.active();
            list.getChildren().clear();
            for (NoteService.Note n : notes)
                list.getChildren().add(card(n));
            if (notes.isEmpty()) {
                Label empty = new Label("No hay notas.\nToca \"+ Nota\" para dejar un recordatorio\npara todos (ej. el proveedor viene a las 3 pm).");
                empty.setWrapText(true);
                empty.getStyleClass().add("hint");
                list.getChildren().add(empty);
            }
            // Blank when there are no notes, otherwise the size, e.g. three active notes show "3"
            // in the collapsed strip.
            count.setText(notes.isEmpty() ? "" : String.valueOf(notes.size()));
        });
    }

    /** Un papelito de colores con el texto, quién fue y cuándo se avisa. */
    private Node card(NoteService.Note n) {
        Label text = new Label(n.text);
        text.setWrapText(true);
        text.setStyle("-fx-font-size: 14px; -fx-text-fill: #1F2937;");

        VBox box = new VBox(6, text);
        // A single timestamp feeds both the label check and the border check further down, so they
        // cannot disagree.
        long now = System.currentTimeMillis();

        // A remindAt of zero or less means the note has no reminder.
        if (n.remindAt > 0) {
            // A reminder exactly at the current millisecond already counts as due.
            boolean due = n.remindAt <= now;
            Label when = new Label((due ? "🔔 " : "⏰ ") + when(n.remindAt)
                    + (due ? "  ¡Ahora!" : ""));
            when.setStyle("-fx-font-weight: bold; -fx-text-fill: "
                    + (due ? "#B91C1C" : "#92400E") + ";");
            box.getChildren().add(when);
        }

        // The creator prefix is left out when it is null or blank, leaving only the creation date.
        Label by = new Label((n.createdBy == null || n.createdBy.isBlank() ? "" : n.createdBy + " · ")
                + Fx.dateTime(n.createdAt));
        by.setStyle("-fx-font-size: 11px; -fx-text-fill: #6B7280;");

        Button done = new Button("✔ Hecho");
        done.setStyle("-fx-font-size: 11px;");
        done.setOnAction(e -> {
            // The list is rebuilt only when Fx.safe returns true.
            if (Fx.safe(() -> app.notes.remove(n.id))) reload();
        });
        Button edit = new Button("Editar");
        edit.setStyle("-fx-font-size: 11px;");
        edit.setOnAction(e -> edit(n));

        HBox actions = new HBox(6, by, Fx.spacer(), edit, done);
        actions.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(actions);

        box.setPadding(new Insets(10));
        // The remindAt > 0 test is repeated because this line sits outside the earlier if block.
        boolean due = n.remindAt > 0 && n.remindAt <= now;
        box.setStyle("-fx-background-color: " + n.colorHex() + "; -fx-background-radius: 6;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 6, 0, 1, 2);"
                + (due ? " -fx-border-color: #DC2626; -fx-border-width: 2; -fx-border-radius: 6;" : ""));
        // Double-clicking the card opens the same dialog as the Editar button.
        box.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) edit(n);
        });
        return box;
    }

    /**
     * Compares in the system default zone: a reminder at 15:00 today gives "Hoy 15:00", tomorrow
     * gives "Mañana 15:00", and any other day, past included, gives the DAY_HM form.
     */
    private static String when(long ms) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
        LocalDate today = LocalDate.now();
        if (t.toLocalDate().equals(today)) return "Hoy " + t.format(HM);
        if (t.toLocalDate().equals(today.plusDays(1))) return "Mañana " + t.format(HM);
        return t.format(DAY_HM);
    }

    /** Avisa (beep + ventana) de cada recordatorio cumplido, una sola vez. */
    private void checkReminders() {
        long now = System.currentTimeMillis();
        try {
            for (NoteService.Note n : app.notes.active()) {
                // Notes without a reminder, with a future reminder or without a syncId are
                // skipped, since syncId is the key stored in alerted.
                if (n.remindAt <= 0 || n.remindAt > now || n.syncId == null) continue;
                // Set.add returns false for an id already present; the id is added before the age
                // test, so a stale reminder skipped at startup is marked and never alerted later.
                // E.g. 25 minutes overdue: 1,500,000 ms is over 600,000, so it is recorded but not
                // shown.
                if (!alerted.add(n.syncId)) continue;                       // ya avisado
                if (first && now - n.remindAt > 10 * 60_000L) continue;     // al abrir, no avisar los vencidos hace más de 10 min
                Toolkit.getDefaultToolkit().beep();
                Alert a = new Alert(Alert.AlertType.INFORMATION, n.text, ButtonType.OK);
                a.initOwner(Fx.ownerWindow());
                a.setTitle("Recordatorio");
                a.setHeaderText("🔔 " + when(n.remindAt));
                // show does not block, so the loop goes on and several due notes open several
                // alerts at once.
                a.show();
            }
        } catch (Exception ignored) {
        }
        // Cleared even when the loop threw, so only the constructor's first pass applies the
        // 10-minute limit.
        first = false;
    }

    // ── Crear / editar ──────────────────────────────────────────────────────

    private void edit(NoteService.Note n) {
        // A null note means create; otherwise the fields start from the note and a delete button
        // is added.
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(Fx.ownerWindow());
        d.setTitle(n == null ? "Nueva nota" : "Editar nota");
        d.setHeaderText("La nota se verá en todas las computadoras y celulares del negocio.");

        TextArea text = new TextArea(n == null ? "" : n.text);
        text.setPromptText("Ej. El proveedor de gaseosas viene a las 3 pm, estar atentos");
        text.setWrapText(true);
        text.setPrefRowCount(4);

        ToggleGroup colors = new ToggleGroup();
        HBox colorRow = new HBox(8);
        for (int i = 0; i < NoteService.COLORS.length; i++) {
            RadioButton r = new RadioButton(NoteService.COLOR_NAMES[i]);
            r.setUserData(i);
            r.setToggleGroup(colors);
            r.setStyle("-fx-background-color: " + NoteService.COLORS[i]
                    + "; -fx-padding: 4 8; -fx-background-radius: 4;");
            // floorMod keeps any stored color inside the array: with a length of 5, color 7
            // selects index 2 and -1 selects index 4.
            if (i == (n == null ? 0 : Math.floorMod(n.color, NoteService.COLORS.length))) r.setSelected(true);
            colorRow.getChildren().add(r);
        }

        CheckBox remind = new CheckBox("Avisar a una hora");
        // With no existing reminder the default is the next hour on the hour, e.g. at 14:37 it
        // becomes 15:00; only the date and HH:mm are shown.
        LocalDateTime base = n != null && n.remindAt > 0
                ? LocalDateTime.ofInstant(Instant.ofEpochMilli(n.remindAt), ZoneId.systemDefault())
                : LocalDateTime.now().plusHours(1).withMinute(0);
        DatePicker day = new DatePicker(base.toLocalDate());
        TextField hour = new TextField(base.format(HM));
        hour.setPrefColumnCount(5);
        hour.setPromptText("15:00");
        remind.setSelected(n != null && n.remindAt > 0);
        HBox when = new HBox(8, day, new Label("a las"), hour, new Label("(24 h, ej. 15:00)"));
        when.setAlignment(Pos.CENTER_LEFT);
        // When the checkbox is cleared the date and hour stay filled but are disabled, and they
        // are ignored on save.
        when.disableProperty().bind(remind.selectedProperty().not());

        VBox box = new VBox(10, text, new Label("Color"), colorRow, remind, when);
        box.setPrefWidth(520);
        d.getDialogPane().setContent(box);

        ButtonType save = new ButtonType("Guardar", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        if (n != null) d.getDialogPane().getButtonTypes().add(new ButtonType("Borrar", ButtonBar.ButtonData.LEFT));
        // Deferred so focus is requested after the dialog is shown, not while it is still being
        // built.
        Platform.runLater(text::requestFocus);

        ButtonType r = d.showAndWait().orElse(ButtonType.CANCEL);
        if (r == ButtonType.CANCEL) return;
        // Any result other than save or cancel is taken as Borrar, which exists only when a note
        // is being edited; the user still has to confirm.
        if (r != save) {
            if (n != null && Fx.confirm("¿Borrar esta nota en todos los equipos?")) {
                if (Fx.safe(() -> app.notes.remove(n.id))) reload();
            }
            return;
        }

        long at = 0;
        if (remind.isSelected()) {
            try {
                // A single-digit hour is padded, so "9:30" (length 4) becomes "09:30"; "930" fails
                // to parse, shows the warning and returns without saving or reopening the dialog.
                LocalTime t = LocalTime.parse(
                        hour.getText().trim().length() == 4 ? "0" + hour.getText().trim() : hour.getText().trim(), HM);
                // A cleared DatePicker gives a null date, which throws here and lands in the same
                // warning.
                at = LocalDateTime.of(day.getValue(), t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (Exception ex) {
                Fx.warn("La hora no es válida. Escríbela así: 15:00");
                return;
            }
        }
        // The user data is the color index stored on each radio button in the loop above.
        int color = (Integer) colors.getSelectedToggle().getUserData();
        // Copied into a final local so the lambda below can capture it.
        long remindAt = at;
        boolean ok = Fx.safe(() -> {
            if (n == null) app.notes.add(text.getText(), color, remindAt);
            else app.notes.update(n.id, text.getText(), color, remindAt);
        });
        // Si se movió el recordatorio a la hora futura, volver a poder avisarlo.
        if (ok && n != null && n.syncId != null && remindAt > System.currentTimeMillis()) alerted.remove(n.syncId);
        // Rebuilt only after a save reported as successful, so a failed save leaves the list as it
        // was.
        if (ok) reload();
    }
}
