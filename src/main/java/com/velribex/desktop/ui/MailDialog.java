/*
 * Collects a recipient or SMTP settings through JavaFX dialogs and leaves the actual sending to
 * the app's mail service, run on a daemon background thread that reports back through a status
 * callback. sendInvoice and sendQuote first check whether an account is configured and, if not, go
 * through configure, which must return true before the address prompt appears. configure builds
 * one form. The provider choice pre-fills the server fields, and one supplier reads the fields
 * back into an account for both the test button and the save filter. openInMailApp skips SMTP
 * entirely: it copies the invoice files to a folder and opens a mailto link.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.velribex.desktop.mail.MailService;
import com.velribex.desktop.mail.Smtp;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.QuoteService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Sending invoices by mail. Two routes:
 *
 *  - Configure an SMTP account and the app sends the invoice itself (this class' send**(...) wizards).
 *  - Open the mail program the user already has, pre-filled, with the PDF and XML ready to attach
 *    ({@link #openInMailApp}).
 *
 * Direct send supports generic SMTP (for example cPanel hosting) plus a Gmail preset.
 */
public final class MailDialog {

    /**
     * Order matters: applyProvider and the initial provider guess in configure treat index 0 as
     * Gmail, 1 as hosting and 2 as any other server.
     */
    private static final String[] PROVIDERS = {
            "Gmail", "Correo de mi hosting (cPanel)", "Otro servidor"};

    /**
     * Never instantiated; every entry point is static.
     */
    private MailDialog() {
    }

    /**
     * Asks for the customer's address and sends the invoice in the background. When no account is
     * configured, offers to configure one or to open the invoice in the local mail program.
     */
    public static void sendInvoice(AppServices app, InvoiceEntity v, Consumer<String> status) {
        if (!app.mail.configured()) {
            ButtonType conf = new ButtonType("Configurar mi correo", ButtonBar.ButtonData.OK_DONE);
            ButtonType local = new ButtonType("Abrir en mi programa de correo",
                    ButtonBar.ButtonData.OTHER);
            Alert a = new Alert(Alert.AlertType.INFORMATION,
                    "Para que Velribex envíe las facturas directamente, configura una vez el correo "
                            + "desde el que se envían (por ejemplo tu Gmail).\n\n"
                            + "También puedes abrir tu programa de correo con la factura lista "
                            + "para adjuntar.",
                    conf, local, ButtonType.CANCEL);
            a.initOwner(Fx.ownerWindow());
            a.setTitle("Enviar por correo");
            a.setHeaderText(null);
            // Closing the alert without a button yields an empty result, which is treated as
            // CANCEL, so nothing happens.
            ButtonType r = a.showAndWait().orElse(ButtonType.CANCEL);
            if (r != conf) {
                if (r == local) {
                    openInMailApp(app, v);
                }
                return;
            }
            // The address prompt only follows if the settings dialog was saved; cancelling it ends
            // the flow here.
            if (!configure(app)) {
                return;
            }
        }

        // Pre-fills the address stored on the invoice; a null address becomes an empty field
        // rather than the text "null".
        TextInputDialog in = new TextInputDialog(v.clientEmail == null ? "" : v.clientEmail);
        in.initOwner(Fx.ownerWindow());
        in.setTitle("Enviar por correo");
        in.setHeaderText("Factura N° " + v.displayNumber() + " — "
                + (v.clientName == null ? "" : v.clientName));
        in.setContentText("Correo del cliente:");
        String to = in.showAndWait().orElse(null);
        // Cancelling the prompt gives null and an all-whitespace entry counts as blank; either one
        // aborts before any thread starts.
        if (to == null || to.isBlank()) {
            return;
        }

        status.accept("Enviando la factura a " + to.trim() + "…");
        // Sending runs off the FX thread so the window stays responsive; every UI update from
        // inside goes back through Platform.runLater, because JavaFX controls may only be touched
        // on that thread.
        Thread t = new Thread(() -> {
            try {
                app.mail.sendInvoice(v.id, to);
                Platform.runLater(() -> status.accept(
                        "✔ Factura " + v.displayNumber() + " enviada a " + to.trim() + "."));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    status.accept("No se pudo enviar el correo.");
                    // The exception message is shown to the user as-is, so the mail service's
                    // messages are what the user reads on failure.
                    Fx.warn(e.getMessage());
                });
            }
        }, "velribex-mail");
        // A daemon thread does not keep the JVM alive if the user closes the app mid-send.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Same flow for a proforma; offers to configure the account first when none is set.
     */
    public static void sendQuote(AppServices app, QuoteService.Quote q, Consumer<String> status) {
        // Unlike invoices, there is no mail-program fallback here: the only choices are
        // configuring now or stopping.
        if (!app.mail.configured()) {
            if (!Fx.confirm("Primero configura el correo desde el que se envían los documentos "
                    + "(por ejemplo tu Gmail).\n\n¿Configurarlo ahora?")) {
                return;
            }
            if (!configure(app)) {
                return;
            }
        }

        TextInputDialog in = new TextInputDialog(q.clientEmail == null ? "" : q.clientEmail);
        in.initOwner(Fx.ownerWindow());
        in.setTitle("Enviar proforma");
        in.setHeaderText("Proforma " + q.displayNumber() + " — " + q.clientLabel());
        in.setContentText("Correo del cliente:");
        String to = in.showAndWait().orElse(null);
        if (to == null || to.isBlank()) {
            return;
        }

        status.accept("Enviando la proforma a " + to.trim() + "…");
        Thread t = new Thread(() -> {
            try {
                app.mail.sendQuote(q.id, to);
                Platform.runLater(() -> status.accept(
                        "✔ Proforma " + q.displayNumber() + " enviada a " + to.trim() + "."));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    status.accept("No se pudo enviar el correo.");
                    Fx.warn(e.getMessage());
                });
            }
        }, "velribex-mail");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The zero-setup path: render the RIDE, drop it in a folder, and hand a prefilled message to
     * whatever mail program the user already has. The user attaches the files from the folder.
     */
    static void openInMailApp(AppServices app, InvoiceEntity v) {
        // Any exception below, including the folder-creation IOException, propagates into Fx.safe
        // instead of escaping the UI call.
        Fx.safe(() -> {
            File dir = new File(System.getProperty("user.home"),
                    "Documents" + File.separator + "Velribex" + File.separator + "Facturas");
            // mkdirs is only attempted when the folder is missing; a false result there means
            // creation failed, and the flow stops before any file is written.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("No se pudo crear " + dir);
            }
            // The message built for SMTP is reused so the copied files carry the same names as
            // real attachments: index 0 is the PDF and index 1, when present, the XML.
            Smtp.Message m = app.mail.invoiceMessage(v.id, v.clientEmail);
            File pdf = new RideService(app).invoicePdf(v.id);
            // REPLACE_EXISTING lets the same invoice be opened again, overwriting files from an
            // earlier run instead of failing.
            Files.copy(pdf.toPath(), new File(dir, m.attachments.get(0).name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // The XML is copied only when three things hold: the invoice has an SRI access key,
            // the stored file exists, and the message lists a second attachment. Otherwise only
            // the PDF lands in the folder.
            if (v.sriAccessKey != null) {
                File xml = app.sri.store.authorizedXml(v.sriAccessKey);
                if (xml.isFile() && m.attachments.size() > 1) {
                    Files.copy(xml.toPath(), new File(dir, m.attachments.get(1).name).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // A mailto link cannot carry attachments, which is why the files go to a folder. A
            // null client email leaves the recipient empty for the user to fill in.
            String url = "mailto:" + (v.clientEmail == null ? "" : v.clientEmail.trim())
                    + "?subject=" + enc(m.subject)
                    + "&body=" + enc(m.body + "\n(Adjunte los archivos de la carpeta que se abrió.)");
            LicenseDialog.browse(url);
            // And show the folder, so the attaching task is obvious.
            RideService.open(dir);
        });
    }

    /** Encodes to a mailto: URL. URLEncoder is for forms; mail clients want %20, not '+'. */
    private static String enc(String s) {
        // A literal '+' in the text is already encoded as %2B before the replace, so only spaces
        // are affected; for example "Factura 001" becomes "Factura+001" and then "Factura%20001".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Shows the sender settings. Returns true when saved. */
    public static boolean configure(AppServices app) {
        Smtp.Account cur = app.mail.account();

        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("Correo para enviar facturas");
        d.setHeaderText(null);
        d.initOwner(Fx.ownerWindow());

        ComboBox<String> provider = new ComboBox<>();
        provider.getItems().addAll(PROVIDERS);

        TextField user = new TextField(cur.user);
        user.setPromptText("tunegocio@gmail.com");
        PasswordField pass = new PasswordField();
        // The password field always starts empty; the prompt tells a configured user that leaving
        // it blank keeps the stored password (see read below).
        pass.setPromptText(app.mail.configured() ? "(guardada — escribe otra solo si cambió)"
                : "Contraseña de aplicación");
        TextField fromName = new TextField(cur.fromName);
        TextField host = new TextField(cur.host);
        TextField port = new TextField(String.valueOf(cur.port));
        ComboBox<Smtp.Security> security = new ComboBox<>();
        security.getItems().addAll(Smtp.Security.SSL, Smtp.Security.STARTTLS);
        // Only SSL and STARTTLS are offered, so a stored NONE is shown as SSL, and saving writes
        // SSL.
        security.setValue(cur.security == Smtp.Security.NONE ? Smtp.Security.SSL : cur.security);

        CheckBox auto = new CheckBox(
                "Enviar la factura sola al cliente cuando el SRI la autorice (si tiene correo)");
        auto.setSelected(app.settings.getBool(MailService.AUTO, false));

        Label help = new Label();
        help.setWrapText(true);
        help.getStyleClass().add("hint");

        Hyperlink link = new Hyperlink("Crear contraseña de aplicación de Google");
        link.setOnAction(e -> LicenseDialog.browse(
                "https://myaccount.google.com/apppasswords"));

        GridPane g = Fx.form();
        int r = 0;
        Fx.row(g, r++, "Proveedor", provider);
        Fx.row(g, r++, "Correo", user);
        Fx.row(g, r++, "Contraseña", pass);
        Fx.row(g, r++, "Nombre que ve el cliente", fromName);
        Fx.row(g, r++, "Servidor SMTP", host);
        Fx.row(g, r++, "Puerto", port);
        Fx.row(g, r++, "Seguridad", security);

        // Selecting Gmail or hosting overwrites host, port and security; "other" leaves them
        // untouched and only changes the help text. The link is unmanaged when hidden, so it takes
        // no layout space.
        Runnable applyProvider = () -> {
            int i = provider.getSelectionModel().getSelectedIndex();
            boolean gmail = i == 0;
            boolean hosting = i == 1;
            if (gmail) {
                host.setText("smtp.gmail.com");
                port.setText("465");
                security.setValue(Smtp.Security.SSL);
                help.setText("Gmail no acepta tu contraseña normal. Activa la «Verificación en 2 pasos» "
                        + "en tu cuenta de Google, crea una «contraseña de aplicación» (16 letras) y pégala aquí.");
            } else if (hosting) {
                String dom = user.getText().contains("@")
                        ? user.getText().substring(user.getText().indexOf('@') + 1).trim()
                        : "tudominio.com";
                host.setText("mail." + dom);
                port.setText("465");
                security.setValue(Smtp.Security.SSL);
                help.setText("Usa una cuenta de correo creada en tu cPanel (Cuentas de correo) "
                        + "con su contraseña.");
            } else {
                help.setText("Escribe los datos SMTP que te dio tu proveedor de correo.");
            }
            link.setVisible(gmail);
            link.setManaged(gmail);
        };
        provider.setOnAction(e -> applyProvider.run());
        // Guesses the provider from the saved host: "smtp.gmail.com" selects Gmail,
        // "mail.tienda.ec" selects hosting, and anything else selects other.
        provider.getSelectionModel().select(
                cur.host.equals("smtp.gmail.com") ? 0
                        : cur.host.startsWith("mail.") ? 1 : 2);
        // Snapshot of the saved server values, taken before applyProvider can overwrite the
        // fields.
        String keepHost = cur.host;
        String keepPort = String.valueOf(cur.port);
        Smtp.Security keepSecurity = security.getValue();
        // applyProvider runs explicitly so the help text and link match the guessed provider. It
        // also overwrites host, port and security, which is why those values are restored just
        // below for every provider except Gmail.
        applyProvider.run();
        // Don't let opening the dialog clobber a server the user had set up by hand.
        if (provider.getSelectionModel().getSelectedIndex() != 0) {
            host.setText(keepHost);
            port.setText(keepPort);
            security.setValue(keepSecurity);
        }

        // ---------- test send ----------
        Label result = new Label();
        result.setWrapText(true);
        Button test = new Button("Enviar correo de prueba");

        // Builds a fresh account from the current fields on every call, so a test send uses
        // unsaved edits. A port that is not a number, such as "abc", falls back to 465.
        Supplier<Smtp.Account> read = () -> {
            Smtp.Account a = new Smtp.Account();
            a.host = host.getText().trim();
            try {
                a.port = Integer.parseInt(port.getText().trim());
            } catch (NumberFormatException e) {
                a.port = 465;
            }
            a.security = security.getValue();
            a.user = user.getText().trim();
            // Empty keeps the stored password; spaces are stripped so pasted app passwords work.
            a.password = pass.getText().isEmpty() ? cur.password
                    : pass.getText().replace(" ", "");
            a.fromName = fromName.getText();
            return a;
        };

        test.setOnAction(e -> {
            // Disabled until the background attempt finishes, so repeated clicks cannot start
            // overlapping test sends.
            test.setDisable(true);
            result.setText("Enviando un correo de prueba a " + user.getText().trim() + "…");
            Smtp.Account a = read.get();
            Thread t = new Thread(() -> {
                String msg;
                try {
                    app.mail.sendTest(a);
                    msg = "✔ Listo. Revisa la bandeja de " + a.user + ".";
                } catch (Exception ex) {
                    msg = ex.getMessage();
                }
                // msg is assigned on two paths and is not effectively final; fm gives the runLater
                // lambda a copy it can capture.
                String fm = msg;
                Platform.runLater(() -> {
                    result.setText(fm);
                    test.setDisable(false);
                });
            }, "velribex-mail-test");
            t.setDaemon(true);
            t.start();
        });

        VBox box = new VBox(12, g, help, link, auto, test, result);
        box.setPrefWidth(620);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getStylesheets().add(
                MailDialog.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        ButtonType save = new ButtonType("Guardar", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        Button saveBtn = (Button) d.getDialogPane().lookupButton(save);
        saveBtn.getStyleClass().add("primary");
        // An event filter runs before the dialog reacts to the button, so consuming the event here
        // keeps the dialog open for corrections instead of closing it.
        saveBtn.addEventFilter(ActionEvent.ACTION, e -> {
            Smtp.Account a = read.get();
            if (!a.user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                    || a.password == null || a.password.isEmpty() || a.host.isEmpty()) {
                result.setText("Completa el correo, la contraseña y el servidor.");
                e.consume();
                return;
            }
            // Saving failed, so the event is consumed and the dialog stays open.
            if (!Fx.safe(() -> app.mail.save(a, auto.isSelected()))) {
                e.consume();
            }
        });
        // Only a successful save closes the dialog with the save button; Cancel or the window
        // close button return false.
        return d.showAndWait().orElse(ButtonType.CANCEL) == save;
    }
}
