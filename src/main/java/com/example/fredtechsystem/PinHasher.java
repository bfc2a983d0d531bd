package com.example.fredtechsystem;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PIN de los empleados: sal aleatoria y hash lento (PBKDF2), ambos en Base64
 * para las columnas TEXT. Incluye la regla del PIN y la espera tras fallos.
 */
public final class PinHasher {
    private PinHasher() {}

    private static final int ITERATIONS = 60_000;
    private static final int BITS = 256;
    /** Fallos seguidos que se permiten antes de hacer esperar. */
    public static final int FREE_TRIES = 3;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** null si el PIN sirve; si no, el mensaje para mostrar. */
    public static String validate(String pin) {
        if (pin == null || pin.isEmpty()) return "Escribe el PIN.";
        if (!pin.matches("\\d+")) return "El PIN solo lleva números.";
        if (pin.length() < 4 || pin.length() > 6) return "El PIN debe tener de 4 a 6 dígitos.";
        return null;
    }

    public static String newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    public static String hash(String pin, String salt) {
        return Base64.getEncoder().encodeToString(derive(pin, Base64.getDecoder().decode(salt)));
    }

    /** false (nunca una excepción) con valores vacíos o dañados. */
    public static boolean verify(String pin, String salt, String hash) {
        if (pin == null || salt == null || hash == null || salt.isEmpty() || hash.isEmpty()) return false;
        try {
            byte[] expected = Base64.getDecoder().decode(hash);
            return MessageDigest.isEqual(expected, derive(pin, Base64.getDecoder().decode(salt)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** 0 mientras queden intentos libres; luego 30 s, y se duplica con cada fallo (máx. 15 min). */
    public static long lockoutMillis(int failures) {
        if (failures < FREE_TRIES) return 0L;
        int extra = Math.min(failures - FREE_TRIES, 5);
        return Math.min(30_000L << extra, 15 * 60_000L);
    }

    private static byte[] derive(String pin, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
