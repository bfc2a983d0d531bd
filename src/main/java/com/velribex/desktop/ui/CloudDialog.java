/*
 * Shows a modal dialog for linking this PC to a cloud account, syncing it or unlinking it, and
 * also supplies the short status text, style class and title used for the cloud state. The labels
 * and buttons are built once, and a refresh routine rewrites them from the cloud service's current
 * status, showing either the connect button or the sync and disconnect pair. Connecting uses two
 * background threads in turn: one for browser sign-in and lookup of the existing business, then,
 * after the user picks merge or replace on the FX thread, one for the connect itself. A status
 * listener reschedules refresh on the FX thread and is removed once the dialog closes.
 */
package com.velribex.desktop.ui;

import com.velribex.desktop.cloud.CloudService;
import com.velribex.desktop.service.AppServices;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Connect this PC to Velribex Cloud: one screen, one button per state.
 *
 * <p>The dialog owns no state of its own — it renders {@link CloudService#status()}
 * and re-renders whenever its listener is notified.
 */
public final class CloudDialog {

    /**
     * Only static members; no instances.
     */
    private CloudDialog() {}

    /**
     * Builds Fx controls and blocks in showAndWait, so it must be called on the FX application
     * thread; it returns only after the dialog is closed.
     */
    public static void show(AppServices app) {
        CloudService cloud = app.cloud;

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Nube de Velribex");
        d.setHeaderText(null);
        d.initOwner(Fx.ownerWindow());

        Label title = new Label();
        title.getStyleClass().add("total-medium");
        title.setWrapText(true);

        Label detail = new Label();
        detail.setWrapText(true);

        Label hint = new Label();
        hint.setWrapText(true);
        hint.getStyleClass().add("hint");

        // The handler is null here because the real handler is set further down, after the refresh
        // routine it calls has been defined.
        Button connect = ProductsView.primary("Conectar con mi cuenta de Google", null);
        // Only starts the sync; the labels change when the service notifies the listener
        // registered below.
        Button syncNow = ProductsView.primary("Sincronizar ahora", e -> cloud.syncNow());
        Button disconnect = new Button("Desconectar esta PC");
        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_LEFT);

        // Reads a fresh status on every run and touches labels, so it must run on the FX thread.
        // The branch is chosen by isConnected, not by state, so a CONNECTING state while not yet
        // connected shows the service message under the connecting title.
        Runnable refresh = () -> {
            CloudService.Status st = cloud.status();
            if (!cloud.isConnected()) {
                title.setText(st.state == CloudService.State.CONNECTING ? "Conectando…" : "La nube está apagada en esta PC");
                detail.setText(st.state == CloudService.State.CONNECTING
                        ? st.message
                        : "Conecta esta PC con la misma cuenta de Google que usas en Velribex del celular. "
                            + "Así los productos, el stock, los clientes y las ventas se comparten entre la PC y los celulares.");
                hint.setText("Se abrirá el navegador para elegir tu cuenta de Google. Tu negocio ya debe tener la nube activada en el celular del dueño.");
                // Keeps a second sign-in from starting while one is in progress; in any other
                // not-connected state the button is enabled again.
                connect.setDisable(st.state == CloudService.State.CONNECTING);
                // setAll swaps the whole button row, so the row never holds the connect button and
                // the sync pair together.
                buttons.getChildren().setAll(connect);
            } else {
                title.setText(titleOf(st));
                // A lastSyncAt of zero or less means no sync yet, and the empty string drops that
                // line from the detail text.
                String last = st.lastSyncAt > 0 ? "Última sincronización: " + Fx.dateTime(st.lastSyncAt) : "";
                // Show this PC's emission point and when the owner's phone last connected.
                long owner = cloud.ownerLastActivity();
                // The emission point is loaded from the store on each refresh. The owner line is
                // left out when ownerLastActivity is not positive.
                detail.setText("Negocio: " + cloud.businessName()
                        + "\nCuenta: " + cloud.accountEmail()
                        + "\nPunto de emisión de esta PC: " + app.sri.store.load().ptoEmi
                        + (owner > 0 ? "\nÚltima vez que el celular del dueño se conectó: " + Fx.dateTime(owner) : "")
                        + (last.isEmpty() ? "" : "\n" + last));
                hint.setText(st.message);
                buttons.getChildren().setAll(syncNow, disconnect);
            }
        };

        connect.setOnAction(e -> {
            // Disabled at once so a double click cannot start two sign-ins; a later refresh
            // enables it again unless the state is CONNECTING.
            connect.setDisable(true);
            // Browser sign-in blocks; keep it off the FX thread.
            Thread t = new Thread(() -> {
                try {
                    // The callback opens the sign-in URL in the browser; this call blocks until
                    // sign-in ends or throws.
                    CloudService.Existing found = cloud.signInAndFind(url -> LicenseDialog.browse(url));
                    // askReplace shows a modal alert, so it has to go back to the FX thread.
                    Platform.runLater(() -> {
                        Boolean replace = askReplace(found);
                        // A null answer means cancel: the session that was just signed in is
                        // disconnected before the view is redrawn.
                        if (replace == null) {
                            cloud.disconnect(); // signed in but the user declined — leave clean
                            refresh.run();
                            return;
                        }
                        // The connect call gets its own thread because it may block as well; found
                        // and replace are captured from the FX-thread step above.
                        Thread c = new Thread(() -> {
                            try {
                                CloudService.Connected r = cloud.connect(found, replace);
                                Platform.runLater(() -> {
                                    refresh.run();
                                    // Names the emission point and says when it was changed
                                    // because another device already uses the previous one.
                                    Fx.info("✔ Esta PC quedó conectada a " + found.name + ".\n\n"
                                            + "Punto de emisión de esta PC para las facturas: " + r.ptoEmi
                                            + (r.ptoEmiChanged ? " (se cambió porque el anterior ya lo usa otro equipo)." : ".")
                                            + "\n\nLos datos del negocio se están descargando; puedes seguir usando Velribex.");
                                });
                            } catch (Exception ex) {
                                Platform.runLater(() -> {
                                    refresh.run();
                                    Fx.warn("No se pudo conectar la PC:\n\n" + ex.getMessage());
                                });
                            }
                        }, "velribex-cloud-connect");
                        // Daemon threads so a pending sign-in or connect does not keep the JVM
                        // alive after the app exits.
                        c.setDaemon(true);
                        c.start();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        refresh.run();
                        // Falls back to a fixed message when the exception carries no message
                        // text.
                        Fx.warn(ex.getMessage() == null ? "No se pudo conectar." : ex.getMessage());
                    });
                }
            }, "velribex-cloud-login");
            t.setDaemon(true);
            t.start();
        });

        disconnect.setOnAction(e -> {
            // Fx.confirm returns true only for the Yes button, so closing the alert leaves the PC
            // connected.
            if (Fx.confirm("¿Desconectar esta PC de la nube?\n\nLos datos se quedan en esta PC y en la nube, "
                    + "pero dejarán de compartirse hasta que la vuelvas a conectar.")) {
                cloud.disconnect();
                refresh.run();
            }
        });

        // Re-render on every status change; removed again when the dialog closes.
        Consumer<CloudService.Status> listener = st -> Platform.runLater(refresh);
        // Registered before the first render so that no status change between here and showAndWait
        // is missed.
        cloud.addListener(listener);
        refresh.run();

        VBox box = new VBox(12, title, detail, hint, buttons);
        box.setPrefWidth(560);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getStylesheets().add(
                CloudDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());
        d.getDialogPane().getButtonTypes().add(new ButtonType("Cerrar", ButtonBar.ButtonData.CANCEL_CLOSE));
        // Blocks until the dialog is closed; only the close button is offered, and its result is
        // ignored.
        d.showAndWait();
        // Removed only after the dialog closes, so status changes keep updating it while it is
        // open.
        cloud.removeListener(listener);
    }

    /**
     * Ask how to treat this PC's local catalogue. Returns {@code true} to replace, {@code false} to
     * merge, {@code null} to cancel.
     */
    private static Boolean askReplace(CloudService.Existing found) {
        // YES, NO and CANCEL_CLOSE only position the buttons; the answer is matched below by
        // identity with these objects.
        ButtonType merge = new ButtonType("Juntar con los de la nube", ButtonBar.ButtonData.YES);
        ButtonType replace = new ButtonType("Usar solo los de la nube", ButtonBar.ButtonData.NO);
        ButtonType cancel = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Encontramos tu negocio «" + found.name + "» (" + found.ownerEmail + ").\n"
                        + (found.lastActivity > 0 ? "El celular del dueño se conectó por última vez el "
                                + Fx.dateTime(found.lastActivity) + ".\n" : "")
                        + (found.count > 1 ? "(Tu cuenta tiene " + found.count + " negocios en la nube; "
                                + "usamos el más reciente.)\n" : "")
                        + "\n¿Qué hacemos con los productos, clientes y ventas que ya tiene esta PC?\n\n"
                        + "• Juntar: se suben a la nube y se suman a los de los celulares.\n"
                        + "• Usar solo los de la nube: se borran los de esta PC y se bajan los del negocio "
                        + "(recomendado si en la PC solo hiciste pruebas).",
                merge, replace, cancel);
        a.initOwner(Fx.ownerWindow());
        a.setTitle("Conectar a la nube");
        a.setHeaderText(null);
        // Lets the pane grow to fit the long message instead of cutting it off.
        a.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        // Closing the alert without choosing counts as cancel.
        ButtonType r = a.showAndWait().orElse(cancel);
        // Merge needs no second confirmation and maps to FALSE.
        if (r == merge) return Boolean.FALSE;
        if (r == replace) {
            // Replace deletes local data, so it needs a second Yes; declining returns null
            // (cancel), not merge.
            return Fx.confirm("Se borrarán de esta PC los productos, clientes, ventas e inventario, "
                    + "y se bajarán los del negocio desde la nube.\n\n¿Seguro?") ? Boolean.TRUE : null;
        }
        return null;
    }

    /** Short status text for the cloud. */
    static String shortText(CloudService.Status st, boolean connected) {
        // While not connected, every state except CONNECTING is shown as cloud off.
        if (!connected) {
            return st.state == CloudService.State.CONNECTING ? "☁ Conectando…" : "☁ Nube apagada";
        }
        switch (st.state) {
            // For example, pending 3 gives "☁ 3 por subir", and pending 0 gives "☁ Sincronizado".
            case OK:         return st.pending == 0 ? "☁ Sincronizado" : "☁ " + st.pending + " por subir";
            case SYNCING:    return "☁ Sincronizando…";
            case CONNECTING: return "☁ Conectando…";
            case OFFLINE:    return "☁ Sin internet";
            case ERROR:      return "☁ Revisar nube";
            default:         return "☁ Nube apagada";
        }
    }

    /** Style class for the cloud status: {@code ok} / {@code trial} (needs attention) / {@code bad} / {@code off}. */
    static String styleOf(CloudService.Status st, boolean connected) {
        if (!connected) return "off";
        switch (st.state) {
            // Pending uploads turn an OK state into the attention style "trial".
            case OK: return st.pending == 0 ? "ok" : "trial";
            case OFFLINE: return "trial";
            case ERROR: return "bad";
            // SYNCING, CONNECTING and any other state fall through to "ok".
            default: return "ok";
        }
    }

    /**
     * Used by refresh when connected; for example, OK with pending 5 gives "Subiendo 5 cambios…".
     */
    static String titleOf(CloudService.Status st) {
        switch (st.state) {
            case OK:         return st.pending == 0 ? "✔ Sincronizado con los celulares" : "Subiendo " + st.pending + " cambios…";
            case SYNCING:    return "Sincronizando…";
            case CONNECTING: return "Conectando…";
            case OFFLINE:    return "Sin internet";
            case ERROR:      return "Hay un problema con la nube";
            default:         return "La nube está apagada";
        }
    }
}
