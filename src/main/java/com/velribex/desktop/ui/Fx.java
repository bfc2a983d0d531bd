package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.velribex.desktop.service.UserException;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Small UI helpers shared by the screens: running an action with one place that turns each
 * failure into a message for the user, reading money and numbers, formatting dates with
 * explicit locales, and the little form builders.
 */
public final class Fx {

    private Fx() {}

    /** The window dialogs are attached to. */
    private static Window owner;

    static void setOwner(Window w) {
        owner = w;
    }

    public static Window ownerWindow() {
        return owner;
    }

    /** An action that may throw. */
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Run an action and report any failure to the user. Returns true on success.
     */
    public static boolean safe(Action action) {
        try {
            action.run();
            return true;
        } catch (UserException e) {
            if (!e.isSilent()) warn(e.getMessage());
        } catch (SQLException e) {
            error("No se pudo guardar en la base de datos.\n\n" + e.getMessage());
        } catch (Exception e) {
            error("Ocurrió un error inesperado:\n\n" + e);
        }
        return false;
    }

    public static void info(String msg) {
        show(Alert.AlertType.INFORMATION, "Velribex", msg);
    }

    public static void warn(String msg) {
        show(Alert.AlertType.WARNING, "Revisa", msg);
    }

    public static void error(String msg) {
        show(Alert.AlertType.ERROR, "Error", msg);
    }

    private static void show(Alert.AlertType type, String title, String msg) {
        // Called from a worker thread, this posts the alert and returns at once. On the FX thread
        // it blocks until the alert is dismissed.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> show(type, title, msg));
            return;
        }
        Alert a = new Alert(type, msg, ButtonType.OK);
        a.initOwner(owner);
        a.setTitle(title);
        a.setHeaderText(null);
        // Lets long messages make the dialog taller instead of being cut off.
        a.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        a.showAndWait();
    }

    /**
     * Unlike show(), this does not switch threads, so it must be called on the FX thread. Closing
     * the window counts as no.
     */
    public static boolean confirm(String msg) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        a.initOwner(owner);
        a.setTitle("Confirmar");
        a.setHeaderText(null);
        a.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        return a.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    // --- Input dialogs ---

    /** Ask for free text. Returns null if the cashier cancels. */
    public static String ask(String title, String label, String initial) {
        TextInputDialog d = new TextInputDialog(initial == null ? "" : initial);
        d.initOwner(owner);
        d.setTitle(title);
        d.setHeaderText(null);
        d.setContentText(label);
        return d.showAndWait().orElse(null);
    }

    /**
     * Ask for an amount of money. Returns the value in CENTS, {@code -1} if the cashier cancels.
     * Re-asks on invalid input.
     */
    public static long askMoney(String title, String label, long initialCents) {
        // An initial value of 0 or less starts with an empty field instead of "0.00".
        String initial = initialCents > 0 ? Money.toPlain(initialCents) : "";
        while (true) {
            String s = ask(title, label, initial);
            if (s == null) return -1;
            try {
                return Money.parseToCents(s);
            } catch (NumberFormatException e) {
                warn("Escribe un valor válido, por ejemplo 12.50");
                // On retry the field keeps what the cashier typed, so it can be corrected.
                initial = s;
            }
        }
    }

    /**
     * Ask for a whole number. Returns {@link Integer#MIN_VALUE} if the cashier cancels, so
     * cancelling is distinguishable from a legitimate 0.
     */
    public static int askInt(String title, String label, int initial, boolean allowNegative) {
        String text = String.valueOf(initial);
        while (true) {
            String s = ask(title, label, text);
            if (s == null) return Integer.MIN_VALUE;
            try {
                int v = Integer.parseInt(s.trim());
                if (v < 0 && !allowNegative) throw new NumberFormatException();
                return v;
            } catch (NumberFormatException e) {
                warn("Escribe un número entero" + (allowNegative ? "." : " (0 o más)."));
                text = s;
            }
        }
    }

    /** Read a money field, failing with the name of the field. Empty means zero unless required. */
    public static long money(TextField f, String fieldName, boolean required) {
        // Null text is treated like an empty field.
        String t = f.getText() == null ? "" : f.getText().trim();
        if (t.isEmpty()) {
            if (required) throw new UserException("Escribe " + fieldName + ".");
            return 0L;
        }
        try {
            return Money.parseToCents(t);
        } catch (NumberFormatException e) {
            throw new UserException(capital(fieldName) + " no es un valor válido (ejemplo: 12.50).");
        }
    }

    /** Read an integer field. Empty means zero. */
    public static int integer(TextField f, String fieldName) {
        String t = f.getText() == null ? "" : f.getText().trim();
        // No sign check here: "-4" is returned as -4.
        if (t.isEmpty()) return 0;
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new UserException(capital(fieldName) + " debe ser un número entero.");
        }
    }

    private static String capital(String s) {
        // Guards charAt(0) against an empty field name.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // --- Dates: always explicit locales, never the JVM default ---

    private static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm", Locale.US);

    public static String dateTime(long ms) {
        // 0 or less means "no date" and gives an empty string, so callers can test isEmpty().
        return ms <= 0 ? "" : DATE_TIME.format(new Date(ms));
    }

    public static String date(long ms) {
        return ms <= 0 ? "" : DATE.format(new Date(ms));
    }

    public static String time(long ms) {
        return ms <= 0 ? "" : TIME.format(new Date(ms));
    }

    // --- Layout builders ---

    public static GridPane form() {
        GridPane g = new GridPane();
        g.setHgap(12);
        g.setVgap(10);
        g.setPadding(new Insets(4, 0, 4, 0));
        return g;
    }

    /** Add a labelled field to a form grid. */
    public static void row(GridPane g, int row, String label, Node field) {
        Label l = new Label(label);
        l.getStyleClass().add("form-label");
        g.add(l, 0, row);
        g.add(field, 1, row);
        // The field stretches to fill the second column, while the label column keeps its size.
        GridPane.setHgrow(field, Priority.ALWAYS);
    }

    public static VBox card(String title, Node... children) {
        VBox box = new VBox(12);
        // A null title gives a card with no heading.
        if (title != null) {
            Label h = new Label(title);
            h.getStyleClass().add("card-title");
            box.getChildren().add(h);
        }
        box.getChildren().addAll(children);
        box.getStyleClass().add("card");
        return box;
    }

    public static Label title(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("view-title");
        return l;
    }

    public static Region spacer() {
        Region r = new Region();
        // Inside an HBox, this takes all spare width and pushes the nodes after it to the right.
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }
}
