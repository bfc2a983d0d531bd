/*
 * Sends a test mail and an invoice mail through the program's SMTP client to a GreenMail server on
 * port 13465 over SSL, then reads back what the server received. The account is saved first,
 * because the send calls below take the stored account. A malformed recipient has to fail with a
 * MailException before anything reaches the server, which the count of two received messages
 * confirms.
 */
package com.velribex.desktop.mail;

import com.example.fredtechsystem.database.ProductEntity;
import com.icegreen.greenmail.util.GreenMail;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.service.AppServices;
import com.velribex.stubs.Stubs;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Through the program's own SMTP client to GreenMail over SSL, trusted by the test trust store. */
class MailServiceTest {

    @TempDir Path dir;

    @Test
    void invoiceMailArrivesWithItsRide() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave port
        // 13465 bound for later tests.
        GreenMail server = Stubs.mailServer(13465);
        server.start();
        try {
            AppServices app = TestApp.open(dir);
            Smtp.Account a = new Smtp.Account();
            a.host = "127.0.0.1";
            a.port = 13465;
            a.security = Smtp.Security.SSL;
            a.user = Stubs.MAIL_USER;
            a.password = Stubs.MAIL_PASSWORD;
            a.fromName = "Minimarket Demo";
            app.mail.save(a, false);
            app.mail.sendTest(app.mail.account());

            ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
            long id = TestApp.sell(app, p, 2, "01", TestApp.customer("juan@correo.ec")).invoice.id;
            app.mail.sendInvoice(id, "juan@correo.ec");
            // "juan@@correo" has two @ signs. The expected text is the message shown to the user.
            // The received count below stays at 2, which proves this mail was refused before
            // sending.
            assertEquals("El correo del cliente no es válido.",
                    assertThrows(Smtp.MailException.class, () -> app.mail.sendInvoice(id, "juan@@correo")).getMessage());

            MimeMessage[] got = server.getReceivedMessages();
            // Messages arrive in send order: the test mail first, the invoice second.
            assertEquals(2, got.length);
            assertEquals("Prueba de correo de Velribex", got[0].getSubject());
            MimeMessage invoice = got[1];
            assertEquals("juan@correo.ec", invoice.getAllRecipients()[0].toString());
            List<String> files = new ArrayList<>();
            Multipart mp = (Multipart) invoice.getContent();
            // Only parts with attachment disposition are collected, so the body text is not
            // counted. Exactly one PDF named Venta_… must remain.
            for (int i = 0; i < mp.getCount(); i++) {
                if (Part.ATTACHMENT.equalsIgnoreCase(mp.getBodyPart(i).getDisposition())) files.add(mp.getBodyPart(i).getFileName());
            }
            assertEquals(1, files.size(), files.toString());
            assertTrue(files.get(0).matches("Venta_.*\\.pdf"), files.toString());
        } finally {
            server.stop();
        }
    }
}
