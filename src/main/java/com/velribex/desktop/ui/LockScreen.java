/*
 * Shows an undecorated, application-modal PIN screen sized over the owner window, and blocks until
 * the stage closes. The PIN field's Enter key and the on-screen keypad's OK both call the same
 * tryLogin, which passes the typed text to app.staff.login. A successful login closes the stage
 * and greets the returned actor. A failure leaves the stage open with the exception's message. The
 * exit button and a close request both call Platform.exit, which ends the program.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.UserException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Pantalla de bloqueo que pide el PIN para entrar. No tiene botón de cerrar:
 * para irse está "Salir de Velribex", que cierra el programa entero.
 */
public final class LockScreen {

    private LockScreen() {}

    /** Solo vuelve cuando alguien entra. */
    public static void show(AppServices app, String businessName) {
        // An undecorated stage has no title-bar close button, so leaving goes through login or the
        // exit button.
        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.initOwner(Fx.ownerWindow());
        stage.initModality(Modality.APPLICATION_MODAL);

        Label logo = new Label("Velribex");
        logo.getStyleClass().add("lock-logo");
        Label business = new Label(businessName);
        business.getStyleClass().add("lock-business");

        Label hint = new Label("Escribe tu PIN para entrar");
        hint.getStyleClass().add("lock-hint");

        PasswordField pin = new PasswordField();
        pin.getStyleClass().add("pin-field");
        pin.setMaxWidth(260);

        Label error = new Label();
        error.getStyleClass().add("lock-error");

        // Intenta entrar con el PIN escrito; si falla, muestra el error.
        Runnable tryLogin = () -> {
            // The text is cleared before the attempt, so after a failed login the field is already
            // empty for the next try.
            String p = pin.getText();
            pin.clear();
            try {
                StaffSession.Actor a = app.staff.login(p);
                stage.close();
                Fx.info("Hola, " + a.name + ".");
            } catch (UserException e) {
                error.setText(e.getMessage());
            } catch (Exception e) {
                error.setText("Error: " + e.getMessage());
            }
        };
        pin.setOnAction(e -> tryLogin.run());

        // Teclado numérico de toque.
        GridPane pad = new GridPane();
        pad.setHgap(8);
        pad.setVgap(8);
        pad.setAlignment(Pos.CENTER);
        // There are twelve keys in three columns, with index i placed at column i % 3 and row i /
        // 3. For example, "⌫" at index 9 lands in column 0 of row 3, and "OK" at index 11 lands in
        // column 2 of row 3.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK"};
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            Button b = new Button(k);
            b.getStyleClass().add("pad-key");
            // Keeping the keys out of focus traversal leaves Tab and typing on the PIN field.
            b.setFocusTraversable(false);
            b.setOnAction(e -> {
                if ("OK".equals(k)) {
                    tryLogin.run();
                } else if ("⌫".equals(k)) {
                    String t = pin.getText();
                    // Backspace on an empty field does nothing, which avoids calling substring
                    // with a negative end.
                    if (!t.isEmpty()) pin.setText(t.substring(0, t.length() - 1));
                } else {
                    pin.appendText(k);
                }
                pin.requestFocus();
                // The caret is moved to the end so that keyboard typing continues after digits
                // added by the pad.
                pin.positionCaret(pin.getText().length());
            });
            pad.add(b, i % 3, i / 3);
        }

        Button exit = new Button("Salir de Velribex");
        exit.getStyleClass().add("lock-exit");
        exit.setOnAction(e -> Platform.exit());

        VBox card = new VBox(14, logo, business, hint, pin, error, pad, exit);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(36));
        card.getStyleClass().add("lock-card");

        StackPane root = new StackPane(card);
        root.getStyleClass().add("lock-root");
        Scene scene = new Scene(root);
        scene.getStylesheets().add(LockScreen.class.getResource("/com/velribex/desktop/style.css").toExternalForm());
        stage.setScene(scene);
        // Del tamaño y posición de la ventana principal.
        if (Fx.ownerWindow() != null) {
            stage.setX(Fx.ownerWindow().getX());
            stage.setY(Fx.ownerWindow().getY());
            stage.setWidth(Fx.ownerWindow().getWidth());
            stage.setHeight(Fx.ownerWindow().getHeight());
        }
        // Cerrarla también cierra el programa.
        stage.setOnCloseRequest(e -> Platform.exit());
        // The focus request is deferred until the stage is actually showing, because showAndWait
        // runs the queued task inside its nested event loop.
        Platform.runLater(pin::requestFocus);
        stage.showAndWait();
    }
}
