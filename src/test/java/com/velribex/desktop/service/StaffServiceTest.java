/*
 * Tests the staff service on an application opened over a fresh temporary folder. The tests save
 * users with PINs and check that they log in and authorize, and that they are read back after the
 * app is opened again. They also check PIN validation and the refusal of a PIN that another user
 * already holds, and that repeated wrong PINs force a wait. The last test checks PinHasher
 * directly: which PINs are accepted, salted hashing and verification, and how the lockout wait
 * grows with failures.
 */
package com.velribex.desktop.service;

import com.example.fredtechsystem.PinHasher;
import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.db.StaffRepo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StaffServiceTest {

    /**
     * JUnit gives each test method its own empty folder, so every test starts with no staff, while
     * two TestApp.open calls inside one test share the same stored users.
     */
    @TempDir Path dir;

    /**
     * Sets only name and role. In these tests the role-0 user is the one authorize accepts, and
     * the role-1 user is refused as not an owner.
     */
    private static StaffRepo.Staff staff(String name, int role) {
        StaffRepo.Staff s = new StaffRepo.Staff();
        s.name = name;
        s.role = role;
        return s;
    }

    @Test
    void usersWithPinLogInAndOnlyTheOwnerAuthorizes() throws Exception {
        AppServices app = TestApp.open(dir);
        app.staff.save(staff("Ana", 0), "1234");
        app.staff.save(staff("Luis", 1), "5678");
        app.staff.refreshEnabled();
        assertTrue(app.staff.isEnabled());

        // A new start reads the same users back.
        AppServices again = TestApp.open(dir);
        // login returns the matching user and also makes it the StaffSession actor, which the next
        // line checks.
        assertEquals("Luis", again.staff.login("5678").name);
        assertEquals("Luis", StaffSession.actorName());
        // While Luis is logged in, authorize with Ana's PIN returns her name rather than failing.
        assertEquals("Ana", again.staff.authorize("1234"));
        // Luis's PIN is valid, but authorize still refuses it, with a message containing "no es
        // dueño".
        UserException notOwner = assertThrows(UserException.class, () -> again.staff.authorize("5678"));
        assertTrue(notOwner.getMessage().contains("no es dueño"));
        assertThrows(UserException.class, () -> again.staff.login("0000"));
    }

    @Test
    void badPinsAreRefusedWithTheirMessage() throws Exception {
        AppServices app = TestApp.open(dir);
        // The exception message must equal exactly the text PinHasher.validate gives for the same
        // PIN, so the service passes the validator's wording through unchanged.
        assertEquals(PinHasher.validate("123"), assertThrows(UserException.class,
                () -> app.staff.save(staff("Ana", 0), "123")).getMessage());
        // "12a4" is four characters long, but the letter makes it invalid.
        assertThrows(UserException.class, () -> app.staff.save(staff("Ana", 0), "12a4"));
        app.staff.save(staff("Ana", 0), "1234");
        // A second user may not take a PIN another user already holds, and the message names that
        // holder.
        assertTrue(assertThrows(UserException.class, () -> app.staff.save(staff("Luis", 1), "1234"))
                .getMessage().contains("Ana"));
    }

    @Test
    void repeatedWrongPinsMakeTheUserWait() throws Exception {
        AppServices app = TestApp.open(dir);
        app.staff.save(staff("Ana", 0), "1234");
        // Each of the first FREE_TRIES wrong attempts gets only the plain "PIN incorrecto."
        // message; once they are used up, lockRemaining is positive.
        for (int i = 0; i < PinHasher.FREE_TRIES; i++) {
            assertEquals("PIN incorrecto.", assertThrows(UserException.class, () -> app.staff.login("9999")).getMessage());
        }
        assertTrue(app.staff.lockRemaining() > 0);
        // Even the right PIN waits now.
        assertTrue(assertThrows(UserException.class, () -> app.staff.login("1234")).getMessage().startsWith("Demasiados intentos"));
    }

    @Test
    void pinRules() {
        assertNull(PinHasher.validate("1234"));
        assertNull(PinHasher.validate("123456"));
        for (String bad : new String[]{null, "", "123", "1234567", "12 4", "abcd"}) assertNotNull(PinHasher.validate(bad), bad);

        String salt = PinHasher.newSalt();
        String hash = PinHasher.hash("1234", salt);
        assertTrue(PinHasher.verify("1234", salt, hash));
        assertFalse(PinHasher.verify("1235", salt, hash));
        // The right PIN with a different salt fails, so the stored hash depends on the salt.
        assertFalse(PinHasher.verify("1234", PinHasher.newSalt(), hash));
        // Stored values that are empty or damaged never throw.
        assertFalse(PinHasher.verify("1234", "", ""));
        assertFalse(PinHasher.verify("1234", "%%%", "***"));
        assertFalse(PinHasher.verify(null, salt, hash));

        // No wait below FREE_TRIES failures, a positive wait at FREE_TRIES that grows with one
        // more failure, and a cap: 100 and 1000 failures give the same wait.
        assertEquals(0, PinHasher.lockoutMillis(PinHasher.FREE_TRIES - 1));
        long first = PinHasher.lockoutMillis(PinHasher.FREE_TRIES);
        assertTrue(first > 0 && PinHasher.lockoutMillis(PinHasher.FREE_TRIES + 1) > first);
        assertEquals(PinHasher.lockoutMillis(100), PinHasher.lockoutMillis(1000));
    }
}
