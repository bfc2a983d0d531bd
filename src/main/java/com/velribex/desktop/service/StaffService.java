package com.velribex.desktop.service;

import com.example.fredtechsystem.PinHasher;
import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.db.StaffRepo;

import java.sql.SQLException;
import java.util.List;

/**
 * Quién trabaja y si es dueño. Se entra con PIN.
 */
public final class StaffService {

    private final AppServices app;
    public final StaffRepo repo;

    // Intentos fallidos y bloqueo temporal (solo en memoria).
    private int failures;
    private long lockedUntil;

    StaffService(AppServices app) {
        this.app = app;
        this.repo = new StaffRepo(app.db, app.settings.ownerEmail());
    }

    /**
     * Los PIN se activan solo cuando hay algún empleado registrado. Se relee
     * la base cada vez.
     */
    public void refreshEnabled() throws SQLException {
        StaffSession.setEnabled(repo.count() > 0);
    }

    public boolean isEnabled() { return StaffSession.isEnabled(); }

    /** Milisegundos que faltan para volver a intentar (0 = ya se puede). */
    public long lockRemaining() {
        // Never negative. Elsewhere it is shown as seconds rounded up: 2500 ms prints 3, so a
        // locked user never sees 0.
        return Math.max(0, lockedUntil - System.currentTimeMillis());
    }

    // ── Entrar ─────────────────────────────────────────────────────────

    /** Quién tiene ese PIN, o null. No cambia ninguna sesión; el llamador decide. */
    public StaffRepo.Staff find(String pin) throws SQLException {
        // Each PIN has its own salt, so every record must be checked in turn. The first match
        // wins.
        for (StaffRepo.Staff s : repo.all()) {
            if (PinHasher.verify(pin, s.pinSalt, s.pinHash)) return s;
        }
        return null;
    }

    public StaffSession.Actor login(String pin) throws SQLException {
        if (lockRemaining() > 0)
            throw new UserException("Demasiados intentos. Espera " + (lockRemaining() / 1000 + 1) + " segundos.");

        StaffRepo.Staff s = find(pin);
        if (s == null) {
            failures++;
            long wait = PinHasher.lockoutMillis(failures);
            if (wait > 0) lockedUntil = System.currentTimeMillis() + wait;
            throw new UserException("PIN incorrecto.");
        }
        failures = 0;

        StaffSession.Actor a = new StaffSession.Actor(s.id, s.name, s.role, s.canDiscount);
        StaffSession.login(a);
        return a;
    }

    /**
     * Pide el PIN de un dueño para autorizar una acción y devuelve su nombre.
     * Un PIN que no es de dueño cuenta como intento fallido.
     */
    public String authorize(String pin) throws SQLException {
        if (lockRemaining() > 0)
            throw new UserException("Demasiados intentos. Espera " + (lockRemaining() / 1000 + 1) + " segundos.");

        StaffRepo.Staff s = find(pin);
        // A valid PIN of a non-owner still raises the failure count.
        if (s == null || s.role != StaffSession.ROLE_OWNER) {
            failures++;
            long wait = PinHasher.lockoutMillis(failures);
            if (wait > 0) lockedUntil = System.currentTimeMillis() + wait;
            throw new UserException(s == null ? "PIN incorrecto." : s.name + " no es dueño: no puede autorizar esto.");
        }
        failures = 0;
        return s.name;
    }

    public void logout() {
        StaffSession.clear();
    }

    // ── Equipo ─────────────────────────────────────────────────────────

    public List<StaffRepo.Staff> all() throws SQLException {
        return repo.all();
    }

    /**
     * Alta o edición. {@code pin} vacío deja el actual; escribirlo lo reemplaza.
     * El primer empleado queda como dueño, no puede repetirse un PIN y debe
     * quedar al menos un dueño.
     */
    public StaffRepo.Staff save(StaffRepo.Staff s, String pin) throws SQLException {
        if (s.name == null || s.name.trim().isEmpty()) throw new UserException("Escribe el nombre.");
        s.name = s.name.trim();

        boolean isNew = s.id == 0;

        // se verifica antes de escribir: si el PIN está repetido no puede quedar
        // a medias el resto de la ficha
        if (isNew || (pin != null && !pin.isEmpty())) {
            String problem = PinHasher.validate(pin);
            if (problem != null) throw new UserException(problem);

            StaffRepo.Staff other = find(pin);
            // Matching the person's own current PIN is allowed, so a person can re-enter the PIN
            // they already have.
            if (other != null && other.id != s.id)
                throw new UserException("Ese PIN ya lo usa " + other.name + ". Elige otro.");

            // A fresh salt for every new PIN.
            s.pinSalt = PinHasher.newSalt();
            s.pinHash = PinHasher.hash(pin, s.pinSalt);
        }

        return app.db.tx(db -> {
            if (isNew) {
                // el primero siempre es dueño, por más que pidan otra cosa
                if (repo.count() == 0) s.role = StaffSession.ROLE_OWNER;
                repo.insert(s);
            } else {
                StaffRepo.Staff before = repo.byId(s.id);
                if (before != null && before.role == StaffSession.ROLE_OWNER && s.role != StaffSession.ROLE_OWNER
                        && repo.countOwners() <= 1)
                    throw new UserException("Debe quedar al menos un dueño.");
                repo.update(s);
            }
            // Inside the transaction, so the PIN switch follows the committed staff count.
            refreshEnabled();
            return s;
        });
    }

    /** No se permite borrar al único dueño mientras haya otros empleados. */
    public void delete(StaffRepo.Staff s) throws SQLException {
        app.db.tx(db -> {
            // The only owner can be deleted when they are the only staff member. PINs then turn
            // off through refreshEnabled.
            if (s.role == StaffSession.ROLE_OWNER && repo.countOwners() <= 1 && repo.count() > 1)
                throw new UserException("No puedes eliminar al único dueño mientras haya vendedores.");
            repo.delete(s.id);
            refreshEnabled();
            StaffSession.Actor cur = StaffSession.current();
            // Deleting the person who is signed in ends that session.
            if (cur != null && cur.id == s.id) StaffSession.clear();
            return null;
        });
    }

}
