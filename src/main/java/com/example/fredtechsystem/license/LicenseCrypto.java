package com.example.fredtechsystem.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/**
 * Licencias firmadas: "FTL1-" + JSON en Base64url + "." + firma Ed25519 en Base64url.
 * Aquí solo está la clave pública; la privada no está en el programa.
 */
public final class LicenseCrypto {
    private LicenseCrypto() {}

    public static final String PREFIX = "FTL1-";
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAOV9qDth+VXy9asbT8zW9doqrn0uMztloGgdYCCri1gs=";

    /** Código corto y estable por semilla: XXXX-XXXX-XXXX en hexadecimal. */
    public static String installCode(String seed) {
        String hex = sha256Hex("install:" + seed).toUpperCase(Locale.ROOT);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12);
    }

    /** El JSON firmado de la clave, o null si la firma no cuadra o la clave no se puede leer. */
    public static String verifiedJson(String key) {
        if (key == null || !key.startsWith(PREFIX)) return null;
        try {
            String body = key.substring(PREFIX.length());
            int dot = body.indexOf('.');
            if (dot <= 0) return null;
            byte[] payload = Base64.getUrlDecoder().decode(body.substring(0, dot));
            byte[] sig = Base64.getUrlDecoder().decode(body.substring(dot + 1));
            PublicKey pub = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(pub);
            v.update(payload);
            return v.verify(sig) ? new String(payload, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** SHA-256 de la clave en hexadecimal. */
    public static String hash(String key) {
        return sha256Hex(key == null ? "" : key);
    }

    private static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
