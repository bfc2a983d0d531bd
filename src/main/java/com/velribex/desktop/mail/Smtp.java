/*
 * Sends one mail over a hand-driven SMTP dialogue and builds the multipart MIME body itself.
 * `send` checks the sender and recipient first. It then opens the socket: TLS from the start for
 * SSL, plain for the other modes, with STARTTLS upgrading the same connection in place. It then
 * runs greeting, EHLO, AUTH PLAIN, MAIL FROM, RCPT TO and DATA, sends the text from `build` and
 * ends with QUIT. `Conn` wraps the socket streams and reads multi-line replies. Any IOException
 * leaves as a MailException, and the socket is closed in `finally`.
 */
package com.velribex.desktop.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Cliente SMTP minimo, sin librerias: controla la conversacion paso a paso (EHLO, AUTH PLAIN, MAIL, RCPT,
 * DATA) y arma un MIME multipart con texto y adjuntos en Base64.
 */
public final class Smtp {

    /** Como cifrar la conexion. */
    public enum Security {
        /**
         * NONE uses a plain socket and skips the STARTTLS step, so nothing is encrypted in that
         * mode.
         */
        SSL, STARTTLS, NONE
    }

    /** Configuracion del servidor SMTP, incluida la clave ya descifrada. */
    public static final class Account {
        /**
         * Port 465 goes with SSL because that mode starts the TLS handshake right after
         * connecting.
         */
        public String host = "smtp.gmail.com";
        public int port = 465;
        public Security security = Security.SSL;
        public String user = "";
        public String password = "";   // contraseña de aplicacion
        public String fromName = "";  // nombre a mostrar, p.ej. el negocio
    }

    /** Un correo a enviar. */
    public static final class Message {
        public String to = "";
        public String subject = "";
        public String body = "";
        /**
         * Callers fill this list, and `build` writes the attachments in this order after the text
         * part.
         */
        public final List<Attachment> attachments = new ArrayList<>();
    }

    public static final class Attachment {
        public final String name;     // nombre del archivo, p.ej. Factura_001-002-000000001.pdf
        /**
         * Package-private, so only `build` reads the type and bytes.
         */
        final String type;     // MIME, p.ej. application/pdf
        final byte[] data;
        public Attachment(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Being an IOException lets `send` declare a single exception type, and its own catch clause
     * passes these through unchanged.
     */
    public static final class MailException extends IOException {
        public MailException(String m) {
            super(m);
        }
    }

    private Smtp() {
    }

    /** Envia el mensaje. Lanza {@link MailException} con un mensaje en español si falla. */
    public static void send(Account a, Message m) throws IOException {
        if (a.user == null || a.user.isBlank()) {
            throw new MailException("Configura el correo que envía las facturas.");
        }
        if (m.to == null || !m.to.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new MailException("El correo del cliente no es válido.");
        }

        Socket sock = null;
        try {
            if (a.security == Security.SSL) {
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // The socket is created unconnected so hostname checking is set before connect and
                // handshake.
                sock = f.createSocket();
                checkHostName((SSLSocket) sock);
                // Connect waits at most 15 s, and each later reply waits at most 30 s.
                sock.connect(new InetSocketAddress(a.host, a.port), 15000);
                ((SSLSocket) sock).startHandshake();
            } else {
                sock = new Socket();
                sock.connect(new InetSocketAddress(a.host, a.port), 15000);
            }
            sock.setSoTimeout(30000);
            Conn c = new Conn(sock);
            // The server's 220 greeting has to be read before EHLO is sent.
            c.expect(220);
            c.cmd("EHLO velribex", 250);

            if (a.security == Security.STARTTLS) {
                c.cmd("STARTTLS", 220);
                // TLS is layered over the connected socket with autoClose true, so closing the TLS
                // socket also closes the plain one.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(sock, a.host, a.port, true);
                checkHostName(tls);
                tls.startHandshake();
                // `sock` is reassigned so `finally` closes the TLS layer. A new Conn is needed
                // because the old reader is bound to the plain stream.
                sock = tls;
                c = new Conn(sock);
                c.cmd("EHLO velribex", 250); // re-presentarse tras cifrar
            }

            // AUTH PLAIN: "\0usuario\0clave" en base64.
            String plain = "\0" + a.user + "\0" + a.password;
            // `cmdCode` is used so that a rejection becomes the Spanish credentials message rather
            // than a generic "el servidor respondió".
            int auth = c.cmdCode("AUTH PLAIN " + b64(plain.getBytes(StandardCharsets.UTF_8)));
            if (auth != 235) {
                throw new MailException("El servidor de correo no aceptó el usuario o la contraseña. "
                        + "Si usas Gmail u Outlook, necesitas una «contraseña de aplicación», no tu contraseña normal.");
            }

            c.cmd("MAIL FROM:<" + a.user + ">", 250);
            // 251 means the server will forward the mail, so it counts as accepted too.
            c.cmd("RCPT TO:<" + m.to.trim() + ">", 250, 251);
            c.cmd("DATA", 354);
            // CRLF.CRLF ends DATA. Every line before it is a header, a boundary or Base64, so none
            // begins with a dot.
            c.raw(build(a, m) + "\r\n.\r\n");
            c.expect(250); // el servidor acepto el mensaje
            // The reply to QUIT is ignored because the 250 above already confirmed delivery.
            c.cmdCode("QUIT");
        } catch (MailException mx) {
            // Rethrown as is so the Spanish text is not wrapped by the IOException handler below.
            throw mx;
        } catch (UnknownHostException uh) {
            throw new MailException("No se encontró el servidor de correo " + a.host + ". Revisa tu internet.");
        } catch (IOException io) {
            throw new MailException("No se pudo enviar el correo: " + io.getMessage());
        } finally {
            if (sock != null) {
                try { sock.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** Exige que el certificado del servidor corresponda al nombre del host. */
    private static void checkHostName(SSLSocket s) {
        SSLParameters p = s.getSSLParameters();
        // "HTTPS" makes JSSE check the certificate against the host name during the handshake.
        p.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(p);
    }

    // ---- Construccion del MIME ----

    static String build(Account a, Message m) {
        // The boundary contains '-', which the Base64 alphabet lacks, so encoded parts can never
        // contain it.
        String boundary = "velribex-" + UUID.randomUUID();
        StringBuilder sb = new StringBuilder();
        // With a blank fromName the header is just the address; otherwise it reads `Name <user>`,
        // with the name encoded when it is not plain ASCII.
        String from = (a.fromName == null || a.fromName.isBlank()) ? a.user : enc(a.fromName) + " <" + a.user + ">";
        sb.append("From: ").append(from).append("\r\n");
        sb.append("To: ").append(m.to.trim()).append("\r\n");
        sb.append("Subject: ").append(enc(m.subject)).append("\r\n");
        sb.append("Date: ")
          .append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()))
          .append("\r\n");
        sb.append("Message-ID: <").append(UUID.randomUUID()).append("@velribex>\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");

        // Parte de texto
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n\r\n");
        // Endings are first folded to LF and then all turned to CRLF, so "a\r\nb\nc" becomes
        // "a\r\nb\r\nc" without doubling any CR.
        sb.append(wrap(b64(m.body.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8))))
          .append("\r\n");

        // Adjuntos
        for (Attachment at : m.attachments) {
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Type: ").append(at.type).append("; name=\"").append(at.name).append("\"\r\n");
            sb.append("Content-Disposition: attachment; filename=\"").append(at.name).append("\"\r\n");
            sb.append("Content-Transfer-Encoding: base64\r\n\r\n");
            sb.append(wrap(b64(at.data))).append("\r\n");
        }
        // The trailing "--" marks the closing delimiter. `send` appends the CRLF that follows it.
        sb.append("--").append(boundary).append("--");
        return sb.toString();
    }

    /** Codifica un encabezado con tildes/ñ como UTF-8 Base64 (RFC 2047). */
    private static String enc(String s) {
        // Only printable ASCII 32–126 is sent raw. A subject with "N°" contains a character above
        // 126, so it becomes an encoded word.
        boolean ascii = s.chars().allMatch(ch -> ch < 127 && ch >= 32);
        return ascii ? s : "=?UTF-8?B?" + b64(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Corta el texto en lineas de 76 caracteres. */
    private static String wrap(String s) {
        StringBuilder sb = new StringBuilder();
        // Lines are cut every 76 characters: a 200-character string yields lines of 76, 76 and 48.
        for (int i = 0; i < s.length(); i += 76) {
            if (i > 0) {
                sb.append("\r\n");
            }
            sb.append(s, i, Math.min(s.length(), i + 76));
        }
        return sb.toString();
    }

    /** Conversacion ASCII con el servidor. */
    private static final class Conn {
        /**
         * Replies are read as US-ASCII, while commands and the message are written as UTF-8 bytes.
         */
        private final BufferedReader in;
        private final OutputStream out;

        Conn(Socket s) throws IOException {
            this.in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            this.out = s.getOutputStream();
        }

        /** Lee la respuesta completa (multilinea con "-" o final con espacio) y devuelve el codigo. */
        int read() throws IOException {
            String line;
            while (true) {
                line = in.readLine();
                if (line == null) {
                    throw new IOException("el servidor cerró la conexión");
                }
                // Linea final: tres digitos seguidos de espacio (o solo los tres digitos).
                if (line.length() <= 3 || line.charAt(3) != '-') {
                    break;
                }
            }
            try {
                // A reply whose first three characters are not digits is reported as an
                // IOException that includes the line.
                return Integer.parseInt(line.substring(0, 3));
            } catch (Exception e) {
                throw new IOException("respuesta extraña: " + line);
            }
        }

        /**
         * The reply is accepted if it matches any listed code. Called with no codes, it always
         * throws.
         */
        void expect(int... codes) throws IOException {
            int code = read();
            for (int ok : codes) {
                if (code == ok) {
                    return;
                }
            }
            throw new IOException("el servidor respondió " + code);
        }

        void raw(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Each command is followed by CRLF and flushed before its reply is awaited.
         */
        void cmd(String line, int... codes) throws IOException {
            raw(line + "\r\n");
            expect(codes);
        }

        /** Envia y devuelve el codigo SIN exigir uno concreto. */
        int cmdCode(String line) throws IOException {
            raw(line + "\r\n");
            return read();
        }
    }
}
