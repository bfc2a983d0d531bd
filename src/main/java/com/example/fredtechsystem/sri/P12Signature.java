package com.example.fredtechsystem.sri;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * Loads a PKCS#12 (.p12) electronic signature and picks the RSA private key
 * and certificate best suited for signing.
 */
public final class P12Signature {

    public final PrivateKey key;
    public final X509Certificate cert;

    private P12Signature(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    public static final class FirmaException extends Exception {
        public FirmaException(String message) { super(message); }
        public FirmaException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * @param in       stream of the .p12/.pfx file
     * @param password signature password
     */
    public static P12Signature load(InputStream in, char[] password) throws FirmaException {
        // The same password opens the store and every key entry. Any failure ends in
        // FirmaException.
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
        } catch (IOException e) {
            // JDK wraps a wrong password as IOException caused by
            // UnrecoverableKeyException.
            Throwable c = e.getCause();
            // String.valueOf keeps a null message from throwing here.
            if (c instanceof UnrecoverableKeyException
                    || String.valueOf(e.getMessage()).toLowerCase().contains("password")) {
                throw new FirmaException("Clave de la firma incorrecta", e);
            }
            throw new FirmaException("Clave incorrecta o el archivo no es una firma .p12 válida", e);
        } catch (Exception e) {
            throw new FirmaException("No se pudo abrir la firma electrónica", e);
        }

        PrivateKey best = null;
        X509Certificate bestCert = null;
        int bestScore = -1;
        try {
            Enumeration<String> aliases = ks.aliases();
            Date now = new Date();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Each usable entry is scored. Key usage that is absent, or that allows
                // digitalSignature or nonRepudiation, adds 2; being valid now adds 1. Only a
                // higher score replaces the pick, so on a tie the first alias listed wins. For
                // example, an expired signing certificate (2) beats a current one without signing
                // usage (1).
                if (!ks.isKeyEntry(alias)) continue;
                Key k = ks.getKey(alias, password);
                if (!(k instanceof PrivateKey)) continue;
                Certificate c = ks.getCertificate(alias);
                if (!(c instanceof X509Certificate)) continue;
                X509Certificate x = (X509Certificate) c;
                int score = 0;
                boolean[] ku = x.getKeyUsage();
                if (ku == null || (ku.length > 1 && (ku[0] || ku[1]))) score += 2; // digitalSignature / nonRepudiation
                if (!now.after(x.getNotAfter()) && !now.before(x.getNotBefore())) score += 1;
                if (score > bestScore) {
                    bestScore = score;
                    best = (PrivateKey) k;
                    bestCert = x;
                }
            }
        } catch (Exception e) {
            // A key entry that cannot be read with the store password also lands here and is
            // reported as a wrong password.
            throw new FirmaException("Clave de la firma incorrecta", e);
        }

        if (best == null) throw new FirmaException("El archivo no contiene una llave para firmar");
        // Only the chosen key is checked, so the store is refused when its best-scored entry is
        // not RSA.
        if (!"RSA".equalsIgnoreCase(best.getAlgorithm())) {
            throw new FirmaException("La firma debe ser RSA (el SRI no acepta otro tipo)");
        }
        return new P12Signature(best, bestCert);
    }

    /** When the signature expires. */
    public Date expiresAt() {
        return cert.getNotAfter();
    }

    public boolean isExpired(Date now) {
        // Expired means only past notAfter; a certificate not yet valid is not counted as expired.
        return now.after(cert.getNotAfter());
    }

    /** The signer's name as the signature shows it (CN of the certificate). */
    public String holderName() {
        return cnOf(cert.getSubjectX500Principal());
    }

    public String issuerName() {
        return cnOf(cert.getIssuerX500Principal());
    }

    /**
     * Extract the CN value from the certificate's RFC 2253 name. Only commas
     * NOT escaped with a backslash are treated as separators, so escaped
     * commas inside a value are kept.
     */
    static String cnOf(X500Principal p) {
        String dn = p.getName(X500Principal.RFC2253);
        // The split skips commas preceded by a backslash, then every backslash is removed from the
        // CN, e.g. "CN=Tienda\, Norte" gives "Tienda, Norte". Without a CN the whole DN is
        // returned.
        for (String part : dn.split("(?<!\\\\),")) {
            String t = part.trim();
            if (t.toUpperCase(Locale.US).startsWith("CN=")) {
                return t.substring(3).replace("\\", "");
            }
        }
        return dn;
    }
}
