package com.example.fredtechsystem.sri;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XAdES-BES enveloped como la pide el SRI: RSA-SHA1, digests SHA-1, C14N inclusiva,
 * referencias al comprobante, a las SignedProperties y al KeyInfo. La firma queda como
 * último hijo de la raíz.
 */
public final class XadesSigner {
    private XadesSigner() {}

    private static final String DS = XMLSignature.XMLNS;
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    public static String sign(String xml, PrivateKey key, X509Certificate cert, Date signingTime) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        root.setIdAttribute("id", true);

        String n = String.valueOf(Math.abs(System.nanoTime() % 1_000_000));
        String sigId = "Signature" + n, propsId = sigId + "-SignedProperties", keyInfoId = "Certificate" + n;

        // QualifyingProperties / SignedProperties
        Element qp = doc.createElementNS(XADES, "etsi:QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:etsi", XADES);
        qp.setAttribute("Target", "#" + sigId);
        Element sp = child(qp, XADES, "etsi:SignedProperties", null);
        sp.setAttribute("Id", propsId);
        Element ssp = child(sp, XADES, "etsi:SignedSignatureProperties", null);
        child(ssp, XADES, "etsi:SigningTime",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(signingTime));
        Element certEl = child(child(child(ssp, XADES, "etsi:SigningCertificate", null), XADES, "etsi:Cert", null),
                XADES, "etsi:CertDigest", null);
        Element dm = child(certEl, DS, "ds:DigestMethod", null);
        dm.setAttribute("Algorithm", DigestMethod.SHA1);
        child(certEl, DS, "ds:DigestValue",
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
        Element serial = child((Element) certEl.getParentNode(), XADES, "etsi:IssuerSerial", null);
        child(serial, DS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
        child(serial, DS, "ds:X509SerialNumber", cert.getSerialNumber().toString());
        Element dof = child(child(sp, XADES, "etsi:SignedDataObjectProperties", null), XADES, "etsi:DataObjectFormat", null);
        dof.setAttribute("ObjectReference", "#Reference-ID-" + n);
        child(dof, XADES, "etsi:Description", "contenido comprobante");
        child(dof, XADES, "etsi:MimeType", "text/xml");

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha1 = fac.newDigestMethod(DigestMethod.SHA1, null);
        Transform enveloped = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
        List<Reference> refs = Arrays.asList(
                fac.newReference("#" + propsId, sha1, null, "http://uri.etsi.org/01903#SignedProperties", null),
                fac.newReference("#" + keyInfoId, sha1),
                fac.newReference("#comprobante", sha1, Collections.singletonList(enveloped), null, "Reference-ID-" + n));
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(RSA_SHA1, null), refs);

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Arrays.asList(
                kif.newX509Data(Collections.singletonList(cert)),
                kif.newKeyValue(cert.getPublicKey())), keyInfoId);
        XMLObject obj = fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null);

        DOMSignContext ctx = new DOMSignContext(key, root);
        ctx.setDefaultNamespacePrefix("ds");
        ctx.setIdAttributeNS(sp, null, "Id");
        fac.newXMLSignature(si, ki, Collections.singletonList(obj), sigId, sigId + "-SignatureValue").sign(ctx);

        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static Element child(Element parent, String ns, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(ns, name);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }
}
