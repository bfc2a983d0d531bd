package com.example.fredtechsystem.sri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servicios web "offline" del SRI (SOAP 1.1): recepción (validarComprobante) y
 * autorización (autorizacionComprobante). Ambiente 1 = pruebas, 2 = producción.
 * La propiedad del sistema {@code sri.ws} cambia la base de ambos.
 */
public final class SriWebService {
    private SriWebService() {}

    private static final String TEST = "https://celcer.sri.gob.ec/comprobantes-electronicos-ws/";
    private static final String PROD = "https://cel.sri.gob.ec/comprobantes-electronicos-ws/";
    private static final int TIMEOUT_MS = 20000;

    /** Respuesta de la recepción. */
    public static final class Reception {
        public String state = "";
        public final List<String> messages = new ArrayList<>();
        final List<String> ids = new ArrayList<>();

        public boolean received() { return "RECIBIDA".equals(state); }
        /** 43: la clave de acceso ya estaba registrada. */
        public boolean alreadyRegistered() { return ids.contains("43"); }
        /** 70: el comprobante sigue en procesamiento. */
        public boolean inProcess() { return ids.contains("70"); }
    }

    /** Respuesta de la autorización; sin estado = todavía no hay respuesta. */
    public static final class Authorization {
        public String state = "";
        public String number = "";
        public String date;
        public String environment = "";
        public String voucher = "";
        public final List<String> messages = new ArrayList<>();

        public boolean authorized() { return "AUTORIZADO".equals(state); }
        public boolean rejected() { return "NO AUTORIZADO".equals(state); }

        /** El XML autorizado como lo entrega el SRI: estado, número, fecha y el comprobante. */
        public String authorizedXml() {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<autorizacion>"
                    + "<estado>" + state + "</estado>"
                    + "<numeroAutorizacion>" + number + "</numeroAutorizacion>"
                    + "<fechaAutorizacion>" + (date == null ? "" : date) + "</fechaAutorizacion>"
                    + "<ambiente>" + environment + "</ambiente>"
                    + "<comprobante><![CDATA[" + voucher.replace("]]>", "]]]]><![CDATA[>") + "]]></comprobante>"
                    + "</autorizacion>";
        }
    }

    public static Reception send(int environment, String signedXml) throws IOException {
        String b64 = Base64.getEncoder().encodeToString(signedXml.getBytes(StandardCharsets.UTF_8));
        Element r = call(base(environment) + "RecepcionComprobantesOffline", "http://ec.gob.sri.ws.recepcion",
                "<ec:validarComprobante><xml>" + b64 + "</xml></ec:validarComprobante>");
        Reception rec = new Reception();
        NodeList resp = r.getElementsByTagName("RespuestaRecepcionComprobante");
        if (resp.getLength() == 0) throw new IOException("El SRI no devolvió la respuesta de recepción");
        rec.state = text((Element) resp.item(0), "estado");
        readMessages(r, rec.messages, rec.ids);
        return rec;
    }

    public static Authorization authorize(int environment, String accessKey) throws IOException {
        Element r = call(base(environment) + "AutorizacionComprobantesOffline", "http://ec.gob.sri.ws.autorizacion",
                "<ec:autorizacionComprobante><claveAccesoComprobante>" + accessKey
                        + "</claveAccesoComprobante></ec:autorizacionComprobante>");
        Authorization a = new Authorization();
        NodeList list = r.getElementsByTagName("autorizacion");
        if (list.getLength() == 0) return a;
        // La más reciente va primero; si alguna está autorizada, esa manda.
        Element pick = (Element) list.item(0);
        for (int i = 0; i < list.getLength(); i++) {
            if ("AUTORIZADO".equals(text((Element) list.item(i), "estado"))) { pick = (Element) list.item(i); break; }
        }
        a.state = text(pick, "estado");
        a.number = text(pick, "numeroAutorizacion");
        String date = text(pick, "fechaAutorizacion");
        a.date = date.isEmpty() ? null : date;
        a.environment = text(pick, "ambiente");
        a.voucher = text(pick, "comprobante");
        readMessages(pick, a.messages, new ArrayList<>());
        return a;
    }

    /** Mensajes en una línea, separados por " | ". */
    public static String join(List<String> messages) {
        return messages == null || messages.isEmpty() ? "sin detalle" : String.join(" | ", messages);
    }

    private static String base(int environment) {
        String b = System.getProperty("sri.ws");
        if (b == null || b.isEmpty()) return environment == SriConfig.ENV_PRODUCTION ? PROD : TEST;
        return b.endsWith("/") ? b : b + "/";
    }

    private static void readMessages(Element parent, List<String> out, List<String> ids) {
        NodeList list = parent.getElementsByTagName("mensaje");
        for (int i = 0; i < list.getLength(); i++) {
            Element m = (Element) list.item(i);
            String id = text(m, "identificador");
            if (id.isEmpty()) continue;   // el <mensaje> interno solo lleva texto
            ids.add(id);
            String extra = text(m, "informacionAdicional");
            out.add(id + ": " + text(m, "mensaje") + (extra.isEmpty() ? "" : " (" + extra + ")"));
        }
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) {
            // Solo un hijo directo: <mensaje> contiene otro <mensaje>.
            if (l.item(i).getParentNode() == e) return l.item(i).getTextContent().trim();
        }
        return "";
    }

    private static Element call(String url, String ns, String body) throws IOException {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ec=\""
                + ns + "\"><soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "");
            try (OutputStream out = con.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            if (code != 200) throw new IOException("El SRI respondió HTTP " + code);
            byte[] reply;
            try (InputStream in = con.getInputStream()) { reply = in.readAllBytes(); }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Respuesta del SRI ilegible: " + e.getMessage(), e);
        } finally {
            con.disconnect();
        }
    }
}
