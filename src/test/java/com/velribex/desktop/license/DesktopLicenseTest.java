/*
 * Checks the desktop licence gate. A fresh database runs a 15-day trial that reads as ended once
 * the stored first-run time is moved 16 days back. A key is accepted only when LicenseCrypto can
 * verify its signature. Each test opens its own app in a temporary directory, so settings written
 * by one test never reach another. The last test fixes the shape of install codes and key hashes,
 * and checks that both are deterministic.
 */
package com.velribex.desktop.license;

import com.example.fredtechsystem.license.LicenseCrypto;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.service.AppServices;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class DesktopLicenseTest {

    @TempDir Path dir;

    @Test
    void freshInstallRunsTheTrialUntilItEnds() throws Exception {
        AppServices app = TestApp.open(dir);
        DesktopLicense.Status s = app.license.status();
        assertEquals(DesktopLicense.State.TRIAL, s.state);
        assertEquals("Prueba: 15 días", s.shortText());
        assertTrue(app.license.canUse());

        // Status is worked out from the "lic.firstRun" setting, so storing a time 16 × 86,400,000
        // ms back puts the install one day past the 15-day trial without waiting.
        long sixteenDaysAgo = System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000;
        app.settings.put("lic.firstRun", String.valueOf(sixteenDaysAgo));
        assertEquals("Prueba terminada", app.license.status().shortText());
        assertFalse(app.license.canUse());
    }

    @Test
    void onlySignedKeysAreAccepted() throws Exception {
        AppServices app = TestApp.open(dir);
        String code = app.license.installCode();
        String payload = "{\"i\":\"" + code + "\",\"p\":\"Pro\",\"v\":\"2099-12-31\",\"c\":\"Yo\",\"o\":30}";
        String b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        // The payload names this install's own code and a far expiry, so the signature part after
        // the dot is the only thing wrong with this key.
        String forged = "FTL1-" + b64 + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[64]);
        // The cases go from no input, through a key with no prefix, a bare prefix and a payload
        // with no signature, to the forged key. Each must be refused by both the verifier and
        // applyKey, and the key is the assertion message so a failure names it.
        for (String key : new String[]{null, "", "basura", "FTL1-", "FTL1-" + b64, forged}) {
            assertNull(LicenseCrypto.verifiedJson(key), String.valueOf(key));
            assertTrue(app.license.applyKey(key).startsWith("La clave no es válida"), String.valueOf(key));
        }
        // After every rejection the state is still TRIAL, so a refused key stores nothing.
        assertEquals(DesktopLicense.State.TRIAL, app.license.status().state);
    }

    @Test
    void installCodeAndHashAreStable() {
        String a = LicenseCrypto.installCode("win:abc");
        assertEquals(a, LicenseCrypto.installCode("win:abc"));
        assertNotEquals(a, LicenseCrypto.installCode("win:abd"));
        // Install codes are three groups of four uppercase hex digits, and hashes are 64 lowercase
        // hex digits.
        assertTrue(a.matches("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertTrue(LicenseCrypto.hash("FTL1-x").matches("[0-9a-f]{64}"));
        assertNotEquals(LicenseCrypto.hash("FTL1-x"), LicenseCrypto.hash("FTL1-y"));
    }
}
