/*
 * Receives, checks and authorises comprobantes with everything held in memory, so received
 * documents are gone after a restart. Any received key is authorised on the next authorization
 * call without a processing stage.
 */
package com.velribex.stubs;

import com.example.fredtechsystem.sri.AccessKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for SRI's offline web services (reception and authorization, SOAP 1.1) and for the
 * taxpayer registry (REST), on loopback. It decodes each document, checks that its XAdES
 * signature verifies, that its access key is well formed and that the issuer's RUC is active in
 * the registry, keeps what it received and
 * authorises it on request. Registry data comes from a JSON file.
 */
public final class SriStub {

    private final HttpServer server;
    private final JSONObject registry;
    /** Access key → received signed XML. */
    public final Map<String, String> received = new ConcurrentHashMap<>();

    public SriStub(int port, Path registryFile) throws IOException {
        registry = new JSONObject(Files.readString(registryFile));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/RecepcionComprobantesOffline", ex -> soap(ex, true));
        server.createContext("/AutorizacionComprobantesOffline", ex -> soap(ex, false));
        server.createContext("/catastro/", this::registry);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void soap(HttpExchange ex, boolean reception) throws IOException {
        try {
            Document env = parse(ex.getRequestBody().readAllBytes());
            String reply = reception ? receive(text(env.getDocumentElement(), "xml"))
                    : authorize(text(env.getDocumentElement(), "claveAccesoComprobante"));
            String ns = reception ? "http://ec.gob.sri.ws.recepcion" : "http://ec.gob.sri.ws.autorizacion";
            String op = reception ? "validarComprobanteResponse" : "autorizacionComprobanteResponse";
            send(ex, 200, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><ns2:" + op + " xmlns:ns2=\"" + ns + "\">" + reply + "</ns2:" + op
                    + "></soap:Body></soap:Envelope>");
        } catch (Exception e) {
            send(ex, 500, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
        }
    }

    private String receive(String base64) {
        String xml;
        Document doc;
        try {
            xml = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
            doc = parse(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return returned("", "35", "ARCHIVO NO CUMPLE ESTRUCTURA XML", String.valueOf(e.getMessage()));
        }
        // Checks only the access key format, duplicates, the issuer's registry state and the
        // signature, while SRI also validates the document against its XML schema.
        String key = text(doc.getDocumentElement(), "claveAcceso");
        if (!AccessKey.isValid(key)) return returned(key, "39", "CLAVE DE ACCESO NO VALIDA", "La clave " + key + " no es válida");
        if (received.containsKey(key)) return returned(key, "43", "CLAVE ACCESO REGISTRADA", "Ya se recibió " + key);
        String ruc = text(doc.getDocumentElement(), "ruc");
        JSONObject taxpayer = registry.optJSONObject(ruc);
        if (taxpayer == null || !"ACTIVO".equals(taxpayer.getJSONObject("contribuyente").optString("estadoContribuyenteRuc")))
            return returned(key, "2", "RUC DEL EMISOR NO SE ENCUENTRA ACTIVO", "RUC " + ruc);
        String problem = signatureProblem(doc);
        if (problem != null) return returned(key, "39", "FIRMA INVALIDA", problem);
        received.put(key, xml);
        return "<RespuestaRecepcionComprobante><estado>RECIBIDA</estado><comprobantes/></RespuestaRecepcionComprobante>";
    }

    private static String returned(String key, String id, String msg, String extra) {
        return "<RespuestaRecepcionComprobante><estado>DEVUELTA</estado><comprobantes><comprobante><claveAcceso>"
                + esc(key) + "</claveAcceso><mensajes><mensaje><identificador>" + id + "</identificador><mensaje>"
                + msg + "</mensaje><informacionAdicional>" + esc(extra)
                + "</informacionAdicional><tipo>ERROR</tipo></mensaje></mensajes></comprobante></comprobantes>"
                + "</RespuestaRecepcionComprobante>";
    }

    private String authorize(String key) {
        String xml = received.get(key);
        if (xml == null) {
            return "<RespuestaAutorizacionComprobante><claveAccesoConsultada>" + esc(key)
                    + "</claveAccesoConsultada><numeroComprobantes>0</numeroComprobantes><autorizaciones/>"
                    + "</RespuestaAutorizacionComprobante>";
        }
        String env = key.charAt(23) == '2' ? "PRODUCCIÓN" : "PRUEBAS";
        return "<RespuestaAutorizacionComprobante><claveAccesoConsultada>" + key
                + "</claveAccesoConsultada><numeroComprobantes>1</numeroComprobantes><autorizaciones><autorizacion>"
                + "<estado>AUTORIZADO</estado><numeroAutorizacion>" + key + "</numeroAutorizacion><fechaAutorizacion>"
                + OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "</fechaAutorizacion><ambiente>" + env
                + "</ambiente><comprobante><![CDATA[" + xml + "]]></comprobante><mensajes/></autorizacion>"
                + "</autorizaciones></RespuestaAutorizacionComprobante>";
    }

    /** null when the enveloped signature verifies, else why not. */
    private static String signatureProblem(Document doc) {
        try {
            NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (sigs.getLength() == 0) return "El comprobante no está firmado";
            doc.getDocumentElement().setIdAttribute("id", true);
            NodeList props = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
            for (int i = 0; i < props.getLength(); i++) ((Element) props.item(i)).setIdAttribute("Id", true);
            NodeList infos = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo");
            for (int i = 0; i < infos.getLength(); i++) ((Element) infos.item(i)).setIdAttribute("Id", true);
            NodeList certs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            // The certificate comes from the document itself and only its public key is used, so
            // dates, issuer chain and revocation go unchecked, unlike SRI, which refuses expired
            // or unrecognised certificates.
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)
                    java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(certs.item(0).getTextContent())));
            DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sigs.item(0));
            // SRI still signs with SHA-1, which the JDK's secure validation refuses.
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            return sig.validate(ctx) ? null : "La firma no corresponde al comprobante";
        } catch (Exception e) {
            return "Firma ilegible: " + e.getMessage();
        }
    }

    private void registry(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = CloudStub.form(query);
        String ruc = q.getOrDefault("ruc", q.getOrDefault("numeroRuc", ""));
        JSONObject entry = registry.optJSONObject(ruc);
        // An unknown RUC gives a 404 with an empty array on both registry endpoints.
        if (entry == null) { send(ex, 404, "application/json", "[]"); return; }
        if (path.endsWith("ConsolidadoContribuyente/obtenerPorNumerosRuc")) {
            send(ex, 200, "application/json", new JSONArray().put(entry.getJSONObject("contribuyente")).toString());
        } else if (path.endsWith("Establecimiento/consultarPorNumeroRuc")) {
            send(ex, 200, "application/json", entry.getJSONArray("establecimientos").toString());
        } else {
            send(ex, 404, "application/json", "[]");
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Element root, String localName) {
        NodeList l = root.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    static String body(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
