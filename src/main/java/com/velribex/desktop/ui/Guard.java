package com.velribex.desktop.ui;

import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.service.AppServices;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Barandilla para las acciones que requieren un dueño: si la sesión
 * no es de un dueño, se pide el PIN de uno.
 */
public final class Guard {

    private Guard() {}

    /** True si hay un dueño — por la sesión o por PIN ahora. */
    public static boolean owner(AppServices app, String action) {
        if (StaffSession.isOwner()) return true;
        String message = "Para " + action + " hace falta el PIN de un dueño.";
        // Repeats until a PIN authorizes or the dialog is cancelled. Only a cancel returns false.
        while (true) {
            String pin = askPin("Autorización del dueño", message);
            if (pin == null) return false; // cancelado
            // When authorize rejects the PIN, Fx.safe returns false and the loop asks again.
            if (Fx.safe(() -> app.staff.authorize(pin))) return true;
            // PIN inválido: se vuelve a pedir.
        }
    }

    /** Descuento: si la sesión no puede darlo, pide dueño. */
    public static boolean discount(AppServices app) {
        if (StaffSession.canDiscount()) return true;
        return owner(app, "dar un descuento");
    }

    /** Diálogo de PIN. Devuelve el texto, o null si se canceló. */
    public static String askPin(String title, String message) {
        Dialog<String> d = new Dialog<>();
        d.setTitle(title);
        d.setHeaderText(null);
        d.initOwner(Fx.ownerWindow());
        Label l = new Label(message);
        l.setWrapText(true);
        PasswordField pin = new PasswordField();
        pin.setPromptText("PIN");
        pin.getStyleClass().add("pin-field");
        VBox box = new VBox(10, l, pin);
        box.setPrefWidth(360);
        d.getDialogPane().setContent(box);
        // El diálogo tiene su propia Scene: la hoja de estilos se le agrega aparte.
        d.getDialogPane().getStylesheets().add(
                Guard.class.getResource("/com/velribex/desktop/style.css").toExternalForm());
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Only OK yields the typed text, and an empty field gives "", not null. Cancel or closing
        // the window gives null, which callers read as cancelled.
        d.setResultConverter(b -> b == ButtonType.OK ? pin.getText() : null);
        // Deferred so focus is requested once the dialog is on screen, while showAndWait blocks
        // below.
        Platform.runLater(pin::requestFocus);
        return d.showAndWait().orElse(null);
    }
}
