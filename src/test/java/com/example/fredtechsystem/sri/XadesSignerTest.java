/*
 * Signs a small invoice with the test PKCS#12 key and checks it the way an outside validator
 * would, then shows that changing one amount breaks the signature. verifies parses the signed text
 * again, registers the three id attributes the references point to, and then checks the signature
 * value and each of the three references.
 */
package com.example.fredtechsystem.sri;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

class XadesSignerTest {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura id=\"comprobante\" version=\"1.1.0\">"
            + "<infoTributaria><ruc>1790012345001</ruc><claveAcceso>123</claveAcceso></infoTributaria>"
            + "<infoFactura><importeTotal>11.50</importeTotal><razonSocialComprador>Peña</razonSocialComprador></infoFactura></factura>";

    /**
     * Loads the key and certificate from the test classpath resource; the same pair signs the
     * invoice and supplies the public key for checking.
     */
    static P12Signature firma() throws Exception {
        try (InputStream in = XadesSignerTest.class.getResourceAsStream("/firma-prueba.p12")) {
            return P12Signature.load(in, "clave123".toCharArray());
        }
    }

    /** Validates as an outside checker does: ids registered, SHA-1 allowed. */
    static boolean verifies(String signed) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)));
        // A freshly parsed DOM has no ID attributes, so the root's id, SignedProperties' Id and
        // KeyInfo's Id are registered here. Without them, the same-document references could not
        // be resolved.
        doc.getDocumentElement().setIdAttribute("id", true);
        ((Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0)).setIdAttribute("Id", true);
        ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0)).setIdAttribute("Id", true);
        NodeList sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        DOMValidateContext ctx = new DOMValidateContext(firma().cert.getPublicKey(), sig.item(0));
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        assertEquals(3, s.getSignedInfo().getReferences().size());
        boolean ok = s.validate(ctx);
        // Each reference's digest is also checked on its own and combined with the result, so a
        // change to any signed part makes the method return false.
        for (Object r : s.getSignedInfo().getReferences()) ok &= ((Reference) r).validate(ctx);
        return ok;
    }

    @Test
    void signedInvoiceVerifiesAndTamperingBreaksIt() throws Exception {
        P12Signature firma = firma();
        String signed = XadesSigner.sign(XML, firma.key, firma.cert, new Date());
        assertTrue(signed.contains("<factura id=\"comprobante\""));
        // The signature must be enveloped as the last child of factura, with only whitespace after
        // the closing root tag.
        assertTrue(signed.matches("(?s).*</ds:Signature></factura>\\s*"), "the signature is the root's last child");
        assertTrue(signed.contains("xmldsig#rsa-sha1") && signed.contains("SigningTime") && signed.contains("text/xml"));
        assertTrue(verifies(signed));
        // Changing importeTotal from 11.50 to 11.51 alters the signed content of the comprobante
        // element, so validation must fail.
        assertFalse(verifies(signed.replace("11.50", "11.51")));
    }
}
