/*
 * Builds and shows the license window, which shows the current license state, this PC's install
 * code with a copy button, purchase links that carry that code, and a field for pasting a key. Key
 * activation and the online check both end by rerunning refreshView, so the state and detail
 * labels always reflect a fresh lic.status(). In blocking mode a "Continuar" button is added that
 * refuses to close the dialog while canUse is false. After the dialog closes, the program exits if
 * the license is still unusable and "Continuar" was not the result.
 */
package com.velribex.desktop.ui;

import com.velribex.desktop.license.DesktopLicense;
import com.velribex.desktop.service.AppServices;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Licencia de Velribex: muestra el estado, el código de esta PC, las opciones de
 * compra y permite activar una clave o verificar la licencia con internet.
 */
public final class LicenseDialog {

    private LicenseDialog() {}

    /**
     * Blocks in showAndWait until the dialog closes. The blocking flag decides the cancel button's
     * label, whether "Continuar" exists, and whether closing without a usable license ends the
     * program.
     */
    public static void show(AppServices app, boolean blocking) {
        DesktopLicense lic = app.license;

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Licencia de Velribex");
        d.setHeaderText(null);
        d.initOwner(Fx.ownerWindow());

        Label state = new Label();
        state.getStyleClass().add("total-medium");
        state.setWrapText(true);
        Label detail = new Label();
        detail.setWrapText(true);
        detail.getStyleClass().add("hint");

        // Código
        String code = lic.installCode();
        // The install code is read once. The copy button, the card link and the message link all
        // reuse this same value, so they agree even if the status changes while the dialog is
        // open.
        Label codeLabel = new Label(code);
        codeLabel.getStyleClass().add("install-code");
        Button copy = new Button("Copiar código");
        // The button text stays "Copiado ✓" for the rest of the dialog's life, because nothing
        // resets it.
        copy.setOnAction(e -> {
            ClipboardContent c = new ClipboardContent();
            c.putString(code);
            Clipboard.getSystemClipboard().setContent(c);
            copy.setText("Copiado ✓");
        });

        HBox codeRow = new HBox(10, new Label("Código de esta PC:"), codeLabel, copy);
        codeRow.setAlignment(Pos.CENTER_LEFT);

        // Dejarse vender
        Button card  = ProductsView.primary("Comprar licencia con tarjeta",
                e -> browse("https://vendor.example/comprar.php?app=velribex&codigo=" + code));
        Button whatsapp = new Button("Pedir por WhatsApp");
        // The message is URL-encoded as UTF-8, so its spaces, accented letters and the code
        // survive as a single query parameter.
        whatsapp.setOnAction(e -> browse("https://wa.me/10000000000?text="
                + URLEncoder.encode("Hola, quiero la licencia de Velribex para Windows. Mi código es " + code,
                        StandardCharsets.UTF_8)));
        Button prices = new Button("Ver precios");
        prices.setOnAction(e -> browse("https://vendor.example/velribex.php#precios"));

        // Clave de contingencia
        TextArea key = new TextArea();
        key.setPromptText("Si ya tienes tu clave (empieza con FTL1-), pégala aquí");
        key.setPrefRowCount(3);
        key.setWrapText(true);
        Label result = new Label();
        result.setWrapText(true);

        Button activate = ProductsView.primary("Activar clave", null);
        Button check = new Button("Verificar ahora (con internet)");

        // Each run re-reads lic.status() rather than caching it. It runs once before the dialog is
        // shown, after every activation attempt, and after every online check.
        Runnable refreshView = () -> {
            DesktopLicense.Status st = lic.status();
            state.setText(title(st));
            detail.setText(explain(st));
        };

        activate.setOnAction(e -> {
            // A null return means the key was accepted. Any other value is shown as the error
            // text. The key field is cleared only on success, so a rejected key stays there to be
            // corrected.
            String err = lic.applyKey(key.getText());
            if (err == null) {
                result.setText("✔ Licencia activada. ¡Gracias por confiar en Velribex!");
                key.clear();
            } else {
                result.setText(err);
            }
            refreshView.run();
        });

        check.setOnAction(e -> {
            // Disabling the button stops a second click from starting another check thread. It is
            // re-enabled on the FX thread once refresh returns.
            check.setDisable(true);
            result.setText("Consultando vendor.example…");
            // The network refresh runs off the JavaFX thread so the dialog stays responsive. All
            // control updates are posted back with Platform.runLater, because JavaFX controls must
            // be changed on that thread.
            Thread t = new Thread(() -> {
                // La verificación se hace con los datos del negocio.
                lic.refresh(app.settings.businessName(), app.settings.get("business.ruc", ""),
                        app.settings.get("business.address", ""), 0);
                Platform.runLater(() -> {
                    check.setDisable(false);
                    // An empty lastError after refresh counts as success.
                    result.setText(lic.lastError().isEmpty() ? "Listo, verificado." : lic.lastError());
                    refreshView.run();
                });
            }, "velribex-license");
            // As a daemon thread, a check still in progress does not keep the JVM alive after
            // Platform.exit.
            t.setDaemon(true);
            t.start();
        });

        refreshView.run();

        VBox box = new VBox(12,
                state, detail,
                codeRow,
                new HBox(8, card, whatsapp, prices),
                key,
                new HBox(8, activate, check),
                result);
        box.setPrefWidth(600);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getStylesheets()
                .add(LicenseDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        // With a CANCEL_CLOSE button present, the window's own close control also works and yields
        // this button type as the result.
        ButtonType exit = new ButtonType(blocking ? "Salir de Velribex" : "Cerrar", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType go = new ButtonType("Continuar", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().add(exit);
        if (blocking) {
            d.getDialogPane().getButtonTypes().add(go);
            Button goButton = (Button) d.getDialogPane().lookupButton(go);
            goButton.getStyleClass().add("primary");
            // The filter consumes the ACTION event before the dialog handles it, so the dialog
            // stays open and shows the hint instead of returning "go".
            goButton.addEventFilter(ActionEvent.ACTION, e -> {
                if (!lic.canUse()) {
                    result.setText("Primero activa tu licencia para seguir vendiendo.");
                    e.consume();
                }
            });
        }

        // An empty result is treated like the cancel button.
        ButtonType r = d.showAndWait().orElse(exit);
        // A key activated in this dialog lets "Salir de Velribex" close it without ending the
        // program, because canUse is checked again here.
        if (blocking && r != go && !lic.canUse()) {
            Platform.exit();
        }
    }

    /**
     * Builds the headline from the state. For example, daysLeft 1 gives "te quedan 1 día" and
     * daysLeft 3 gives "te quedan 3 días". Any state not listed falls to the blocked message.
     */
    private static String title(DesktopLicense.Status st) {
        switch (st.state) {
            case TRIAL: return "Prueba gratis: te quedan " + st.daysLeft + (st.daysLeft == 1 ? " día" : " días");
            case ACTIVE: return "✔ Licencia activa" + (st.plan.isEmpty() ? "" : " — plan " + st.plan);
            case TRIAL_ENDED: return "Terminó tu prueba gratis de 15 días";
            case EXPIRED: return "Tu licencia venció";
            case NEEDS_CHECK: return "Conéctate a internet para confirmar tu licencia";
            default: return "Velribex está bloqueado en esta PC";
        }
    }

    private static String explain(DesktopLicense.Status st) {
        switch (st.state) {
            case TRIAL: return "Puedes usar todo Velribex sin límites durante la prueba. Para seguir después, compra tu licencia.";
            // Both parts are optional. An empty client and an empty expires give just "Sin fecha
            // de vencimiento.", while client "Ana" with a set date gives "A nombre de Ana. Vence
            // el …".
            case ACTIVE: return (st.client.isEmpty() ? "" : "A nombre de " + st.client + ". ")
                    + (st.expires.isEmpty() ? "Sin fecha de vencimiento." : "Vence el " + st.expires + ".");
            case TRIAL_ENDED: return "Tus productos y ventas están guardados. Activa tu licencia para seguir vendiendo.";
            case EXPIRED: return "Venció el " + st.expires + ". Renueva para seguir vendiendo; tus datos están guardados.";
            case NEEDS_CHECK: return "Hace más de 30 días que esta PC no se conecta. Con internet, presiona \"Verificar ahora\".";
            // For unlisted states, the status message is preferred when it is non-empty. Otherwise
            // a generic contact hint is shown.
            default: return st.message.isEmpty() ? "Escríbenos por WhatsApp para resolverlo." : st.message;
        }
    }

    /**
     * Package-private so other views can open links the same way. On Linux it launches xdg-open as
     * a separate process. Elsewhere it goes through AWT Desktop with the URL parsed as a URI.
     */
    static void browse(String url) {
        Fx.safe(() -> {
            // On Linux AWT's desktop calls block the JavaFX thread, as in RideService.open.
            if (System.getProperty("os.name", "").startsWith("Linux")) {
                new ProcessBuilder("xdg-open", url).start();
            } else {
                Desktop.getDesktop().browse(new URI(url));
            }
        });
    }
}
