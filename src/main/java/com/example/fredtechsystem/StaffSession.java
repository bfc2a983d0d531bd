package com.example.fredtechsystem;

/**
 * Quién opera la app ahora mismo. Es el interruptor de todo el modo empleado:
 *
 * <ul>
 *   <li>{@link #ROLE_OWNER} = el dueño: ve y puede todo.</li>
 *   <li>{@link #ROLE_SELLER} = un vendedor: solo lo que se le dé permiso.</li>
 * </ul>
 *
 * <p>El estado vive en memoria, NO en la base.</p>
 */
public final class StaffSession {

    private StaffSession() {}

    public static final int ROLE_OWNER = 0;
    public static final int ROLE_SELLER = 1;

    public static final class Actor {
        public final long id;
        public final String name;
        public final int role;
        public final boolean canDiscount;

        public Actor(long id, String name, int role, boolean canDiscount) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.canDiscount = canDiscount;
        }

        public boolean isOwner() {
            return role == ROLE_OWNER;
        }
    }

    // Volátiles: la cambia una pantalla y otra la lee, pueden ser hilos distintos.
    private static volatile boolean enabled;
    private static volatile Actor current;

    /**
     * Puesto fijo de esta instalación. Cuando existe, este POS ES de un vendedor: no hay
     * clave que pedir, y la sesión no se borra al minimizar ni al pasar el tiempo.
     */
    private static volatile Actor fixed;

    /**
     * Hora en que la app se fue al fondo (minimizada / otra app encima). Ahí NO corre ningún
     * timer: se apunta la hora y al volver se compara.
     */
    private static volatile long backgroundAt;

    public static void setEnabled(boolean on) {
        enabled = on;
        // Turning the mode off logs out whoever is in, but any fixed station stays set.
        if (!on) current = null;
    }

    /** Fija el puesto a un vendedor; {@code null} lo libera. */
    public static void setFixed(Actor actor) {
        fixed = actor;
        // Releasing the fixed station with null does not turn the mode off.
        if (actor != null) enabled = true; // un puesto fijo implica modo empleado encendido
    }

    public static boolean isFixed() {
        return fixed != null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void login(Actor actor) {
        current = actor;
    }

    public static void clear() {
        current = null;
    }

    /** Actor activo, o null. Con el puesto fijo activo, "quien está" es ese vendedor. */
    public static Actor current() {
        // A fixed station takes priority over any login, so login() has no visible effect while
        // one is set.
        Actor f = fixed;
        return f != null ? f : current;
    }

    /**
     * true = hay que pedir una clave para seguir. Con el puesto fijo NUNCA hace falta.
     */
    public static boolean needsUnlock() {
        // A fixed station never asks for a password, even if nobody has logged in.
        return fixed == null && enabled && current == null;
    }

    /**
     * Atajo para preguntar "¿puede ver/hacer X?". Modo apagado → todo permitido. En modo
     * empleado depende del rol de quien opera.
     */
    public static boolean isOwner() {
        // With the mode off everything is allowed, whoever is logged in.
        if (!enabled) return true;
        Actor a = current();
        return a != null && a.isOwner();
    }

    public static boolean canDiscount() {
        // An owner may always give discounts. A seller may do so only with canDiscount.
        if (isOwner()) return true;
        Actor a = current();
        return a != null && a.canDiscount;
    }

    /**
     * Quién concreto hizo la venta, para firmarla. 0 con el modo apagado o sin nadie operando.
     */
    public static long actorId() {
        Actor a = current();
        // With the mode off this returns 0, even if a fixed station or a login is still set.
        return (enabled && a != null) ? a.id : 0L;
    }

    /** Nombre a mostrar de quien está operando ahora, o null si no hay a quién. */
    public static String actorName() {
        Actor a = current();
        return (enabled && a != null) ? a.name : null;
    }

    public static String roleLabel(int role) {
        return role == ROLE_OWNER ? "Dueño" : "Vendedor";
    }

    /** Se llama cuando la app entra al fondo. No inicia ningún timer: solo apunta la hora. */
    public static void onBackground(long now) {
        backgroundAt = now;
    }

    /**
     * Se llama cuando vuelve. Si pasó {@code timeoutMs} o más desde el fondo, cierra la
     * sesión comparando la hora apuntada.
     */
    public static void onForeground(long now, long timeoutMs) {
        long since = backgroundAt;
        // Reset before checking, so a second return without a new trip to the background never
        // closes the session again.
        backgroundAt = 0L;
        // A value of 0 means no background time was recorded, so nothing is checked.
        if (!enabled || since <= 0) return;
        // Only the login is cleared, never the fixed station. Example: background at 1000, return
        // at 61000 with a 60000 timeout closes the login, because the limit itself counts.
        if (now - since >= timeoutMs) current = null;
    }
}
