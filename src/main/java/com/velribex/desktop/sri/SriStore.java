package com.velribex.desktop.sri;

import com.example.fredtechsystem.sri.P12Signature;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.Db;
import com.velribex.desktop.db.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;

/**
 * Persistencia local de todo lo que el SRI necesita: la configuración, el
 * certificado .p12 y su clave guardada con DPAPI, más las carpetas donde se
 * dejan los XML firmados y autorizados.
 */
public final class SriStore {

    /** Prefijo de las llaves de la configuración del SRI. */
    private static final String P = "sri.";

    /**
     * Holds the output of Dpapi.protect, with the dpapi: or plain: prefix, not the password as
     * typed.
     */
    private static final String PASSWORD = P + "firmaPassword";

    private final Settings s;
    private final File dir;

    public SriStore(Settings settings) {
        this(settings, new File(Db.dataDir(), "sri"));
    }

    /** Permite indicar el directorio explícitamente. */
    public SriStore(Settings settings, File dir) {
        this.s = settings;
        this.dir = dir;
    }

    // -- Configuración ---------------------------------------------------------------------------

    public SriConfig load() {
        SriConfig c = new SriConfig();
        c.enabled = s.getBool(P + "enabled", false);
        // The test environment and establishment and point "001" apply when nothing is stored.
        c.environment = s.getInt(P + "environment", SriConfig.ENV_TEST);
        // Falls back to the general business settings until the SRI values are saved once. After
        // that the sri.* keys win, even if empty.
        c.ruc = s.get(P + "ruc", s.get(Settings.BUSINESS_RUC, ""));
        c.razonSocial = s.get(P + "razonSocial", "");
        c.nombreComercial = s.get(P + "nombreComercial", s.get(Settings.BUSINESS_NAME, ""));
        c.dirMatriz = s.get(P + "dirMatriz", s.get(Settings.BUSINESS_ADDRESS, ""));
        c.dirEstablecimiento = s.get(P + "dirEstablecimiento", "");
        c.estab = s.get(P + "estab", "001");
        c.ptoEmi = s.get(P + "ptoEmi", "001");
        c.obligadoContabilidad = s.getBool(P + "obligadoContabilidad", false);
        c.contribuyenteEspecial = s.get(P + "contribuyenteEspecial", "");
        c.agenteRetencion = s.get(P + "agenteRetencion", "");
        c.regime = s.getInt(P + "regime", SriConfig.REGIME_GENERAL);
        c.startSequential = s.getInt(P + "startSequential", 1);
        c.startSequentialCreditNote = s.getInt(P + "startSequentialCreditNote", 1);
        return c;
    }

    public void save(SriConfig c) throws SQLException {
        s.putBool(P + "enabled", c.enabled);
        // Numbers are stored as text and read back with getInt.
        s.put(P + "environment", String.valueOf(c.environment));
        s.put(P + "ruc", c.ruc);
        s.put(P + "razonSocial", c.razonSocial);
        s.put(P + "nombreComercial", c.nombreComercial);
        s.put(P + "dirMatriz", c.dirMatriz);
        s.put(P + "dirEstablecimiento", c.dirEstablecimiento);
        s.put(P + "estab", c.estab);
        s.put(P + "ptoEmi", c.ptoEmi);
        s.putBool(P + "obligadoContabilidad", c.obligadoContabilidad);
        s.put(P + "contribuyenteEspecial", c.contribuyenteEspecial);
        s.put(P + "agenteRetencion", c.agenteRetencion);
        s.put(P + "regime", String.valueOf(c.regime));
        s.put(P + "startSequential", String.valueOf(c.startSequential));
        s.put(P + "startSequentialCreditNote", String.valueOf(c.startSequentialCreditNote));
    }

    // -- Firma -----------------------------------------------------------------------------------

    public File firmaFile() {
        return new File(dir, "firma.p12");
    }

    public boolean hasFirma() {
        // Only checks that both pieces exist. A password protected on another account still counts
        // here, and loadFirma reports it.
        return firmaFile().isFile() && s.get(PASSWORD, null) != null;
    }

    /**
     * Carga un .p12, valida la clave (para que no acepte una firma que después
     * no se pueda leer) y lo guarda: el archivo tal cual y la clave con DPAPI.
     */
    public P12Signature importFirma(File source, char[] password)
            throws P12Signature.FirmaException, IOException, SQLException {
        P12Signature signature;
        try (InputStream in = new FileInputStream(source)) {
            // Loading first means a wrong password or bad file throws here, and the existing
            // firma.p12 and stored password stay untouched.
            signature = P12Signature.load(in, password);  // valida antes de copiar
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("No se pudo crear " + dir);
        }
        // Replaces any previous certificate. The protected password is written right after, so
        // both belong to the same file.
        Files.copy(source.toPath(), firmaFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        s.put(PASSWORD, Dpapi.protect(new String(password)));
        return signature;
    }

    /** Carga la firma guardada, descifrando la clave con DPAPI. */
    public P12Signature loadFirma() throws P12Signature.FirmaException {
        if (!firmaFile().isFile()) {
            throw new P12Signature.FirmaException("Falta cargar la firma electrónica (.p12) en Configuración.");
        }
        // Null covers a missing key, an unknown prefix and a value protected under another Windows
        // account or PC.
        String pass = Dpapi.unprotect(s.get(PASSWORD, null));
        if (pass == null) {
            throw new P12Signature.FirmaException(
                    "Vuelve a cargar la firma en Configuración (la clave no se pudo leer en esta PC).");
        }
        try (InputStream in = new FileInputStream(firmaFile())) {
            return P12Signature.load(in, pass.toCharArray());
        } catch (IOException e) {
            throw new P12Signature.FirmaException("No se pudo leer la firma electrónica", e);
        }
    }

    // -- Carpetas de XML -------------------------------------------------------------------------

    /** Donde queda el XML firmado de una clave de acceso. */
    public File signedXml(String accessKey) {
        // The access key is used as the file name. The "firmados" folder is not created here.
        return new File(new File(dir, "firmados"), accessKey + ".xml");
    }

    /** Donde queda el XML autorizado de una clave de acceso. */
    public File authorizedXml(String accessKey) {
        return new File(new File(dir, "autorizados"), accessKey + ".xml");
    }

    public File xmlDir() {
        return dir;
    }
}
