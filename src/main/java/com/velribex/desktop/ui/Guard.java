package com.velribex.desktop.ui;

import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.service.AppServices;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Barandilla para las acciones que requieren un due\u00f1o: si la sesión
 * no es de un due\u00f1o, se pide el PIN de uno.
 */
public final class Guard {

    private Guard() {}

    /** True si hay un due\u00f1o — por la sesión o por PIN ahora. */
    public static boolean owner(AppServices app, String action) {
        if (StaffSession.isOwner()) return true;
        String message = "Para " + action + " hace falta el PIN de un due\u00f1o.";
        // Repeats until a PIN authorizes or the dialog is cancelled. Only a cancel returns false.
        while (true) {
            String pin = askPin("Autorizaci\u00f3n del due\u00f1o", message);
            if (pin == null) return false; // cancelado
            String[] who = new String[1];
            // When authorize rejects the PIN, Fx.safe returns false and the loop asks again.
            if (Fx.safe(() -> who[0] = app.staff.authorize(pin))) return true;
            // PIN inválido: se vuelve a pedir.
        }
    }

    /** Descuento: si la sesión no puede darlo, pide due\u00f1o. */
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
        Optional<String> r = d.showAndWait();
        return r.orElse(null);
    }
}
