package com.velribex.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Path;

/**
 * Starts every stand-in for a manual run (README): SRI and its registry on 8091, Google sign-in
 * and Firestore on 8093, the receipt printer on 9100 (jobs in target/printer-jobs) and a mail
 * server (GreenMail, SMTP over SSL) on 3465 with the account caja@demo.ec / clave, each message
 * it receives saved as target/mail/N.eml.
 */
public final class Stubs {
    private Stubs() {}

    public static final String MAIL_USER = "caja@demo.ec", MAIL_PASSWORD = "clave";

    public static void main(String[] args) throws Exception {
        new SriStub(8091, Path.of("stubs/sri-catastro.json"));
        new CloudStub(8093, "uid-dueno-demo", "dueno@demo.ec", Path.of("stubs/cloud-seed.json"));
        new PrinterStub(9100, Path.of("target/printer-jobs"));
        GreenMail mail = mailServer(3465);
        mail.start();
        System.out.println("Stand-ins listos: SRI 8091, nube 8093, impresora 9100, correo 3465. Ctrl+C para terminar.");
        Path box = java.nio.file.Files.createDirectories(Path.of("target/mail"));
        for (int saved = 0; ; Thread.sleep(1000)) {
            jakarta.mail.internet.MimeMessage[] got = mail.getReceivedMessages();
            for (; saved < got.length; saved++) {
                try (var out = java.nio.file.Files.newOutputStream(box.resolve((saved + 1) + ".eml"))) { got[saved].writeTo(out); }
                System.out.println("correo: " + got[saved].getSubject() + " → " + got[saved].getAllRecipients()[0]);
            }
        }
    }

    /** GreenMail over SSL with the loopback certificate of stubs/mail-cert.p12. */
    public static GreenMail mailServer(int port) {
        System.setProperty("greenmail.tls.keystore.file", Path.of("stubs/mail-cert.p12").toAbsolutePath().toString());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        mail.setUser(MAIL_USER, MAIL_USER, MAIL_PASSWORD);
        return mail;
    }
}
