package com.velribex.desktop.sri;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Protege las claves del certificado con DPAPI (Data Protection API), llamando
 * directo al {@code crypt32.dll} vía JNA.
 *
 * Los bytes cifrados quedan atados a la cuenta de Windows que los produjo, así
 * que copiar el valor a otra PC o usuario no sirve para descifrarlos.
 *
 * Fuera de Windows no cifra la clave: la guarda en Base64 con el prefijo
 * {@code plain:}.
 */
public final class Dpapi {

    /**
     * Makes the calls fail instead of showing a Windows prompt. A failed unprotect then comes back
     * as null.
     */
    private static final int CRYPTPROTECT_UI_FORBIDDEN = 0x1;
    private static final String PREFIX = "dpapi:";
    private static final String PLAIN = "plain:";

    private Dpapi() {
    }

    private static boolean isWindows() {
        // Lower-cased so names like "Windows 11" match.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Protect and unprotect must pass these same bytes. Changing them makes every stored value
     * unreadable, and unprotect then returns null.
     */
    private static byte[] entropy() {
        return "Velribex-firma-SRI".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Cifra el texto vinculado a la cuenta actual de Windows. Devuelve un valor
     * con prefijo {@code dpapi:} (o {@code plain:} fuera de Windows).
     */
    public static String protect(String secret) {
        byte[] data = secret.getBytes(StandardCharsets.UTF_8);
        if (!isWindows()) {
            return PLAIN + Base64.getEncoder().encodeToString(data);
        }
        Crypt32 crypt = Native.load("crypt32", Crypt32.class);
        Kernel32 kernel = Native.load("kernel32", Kernel32.class);

        DataBlob out = new DataBlob();
        boolean ok = crypt.CryptProtectData(new DataBlob(data), new WString("Velribex"),
                new DataBlob(entropy()), null, null, CRYPTPROTECT_UI_FORBIDDEN, out);
        if (!ok) {
            throw new IllegalStateException("Windows no pudo proteger la clave (error "
                    + Native.getLastError() + ").");
        }
        try {
            return PREFIX + Base64.getEncoder().encodeToString(out.bytes());
        } finally {
            // DPAPI allocates the output buffer itself, so it is released here once the bytes have
            // been copied into a Java array.
            kernel.LocalFree(out.pbData);
        }
    }

    /**
     * Descifra un valor producido por {@link #protect}. Devuelve {@code null} si
     * el valor está vacío, no es de esta app o no se puede leer (p. ej. se
     * restauró la base en otra PC: hay que volver a cargar la firma).
     */
    public static String unprotect(String stored) {
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        // Checked before the DPAPI prefix so values written off Windows read back on any OS
        // without loading crypt32.
        if (stored.startsWith(PLAIN)) {
            return new String(Base64.getDecoder().decode(stored.substring(PLAIN.length())),
                    StandardCharsets.UTF_8);
        }
        if (!stored.startsWith(PREFIX)) {
            return null;
        }
        Crypt32 crypt = Native.load("crypt32", Crypt32.class);
        Kernel32 kernel = Native.load("kernel32", Kernel32.class);
        byte[] blob = Base64.getDecoder().decode(stored.substring(PREFIX.length()));

        DataBlob out = new DataBlob();
        // The description is passed as null because it is not needed back.
        boolean ok = crypt.CryptUnprotectData(new DataBlob(blob), null, new DataBlob(entropy()),
                null, null, CRYPTPROTECT_UI_FORBIDDEN, out);
        if (!ok) {
            return null; // cifrado en otra cuenta/equipo: volver a cargar la firma
        }
        try {
            return new String(out.bytes(), StandardCharsets.UTF_8);
        } finally {
            kernel.LocalFree(out.pbData);
        }
    }

    // -- JNA -------------------------------------------------------------------------------------

    interface Crypt32 extends Library {
        boolean CryptProtectData(DataBlob dataIn, WString description, DataBlob optionalEntropy,
                                 Pointer reserved, Pointer promptStruct, int flags, DataBlob dataOut);

        boolean CryptUnprotectData(DataBlob dataIn, PointerByReference description, DataBlob optionalEntropy,
                                   Pointer reserved, Pointer promptStruct, int flags, DataBlob dataOut);
    }

    @Structure.FieldOrder({"cbData", "pbData"})
    public static class DataBlob extends Structure {
        public int cbData;
        public Pointer pbData;

        public DataBlob() {
        }

        DataBlob(byte[] data) {
            // JNA Memory rejects a size of zero, so an empty secret still gets one byte while
            // cbData stays 0.
            Memory memory = new Memory(Math.max(1, data.length));
            memory.write(0, data, 0, data.length);
            this.cbData = data.length;
            this.pbData = memory;
        }

        byte[] bytes() {
            // Copies cbData bytes out of native memory, so it must run before LocalFree.
            return (cbData == 0 || pbData == null) ? new byte[0] : pbData.getByteArray(0, cbData);
        }
    }

    interface Kernel32 extends Library {
        Pointer LocalFree(Pointer hMem);
    }

}
