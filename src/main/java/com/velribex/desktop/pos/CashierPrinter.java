package com.velribex.desktop.pos;

import com.velribex.desktop.db.Settings;

import java.util.function.Consumer;

/**
 * La caja habla con la impresora. Lee los ajustes de impresora y decide por
 * dónde se manda el ticket según el método elegido en Configuración.
 *
 * Todo sale por un hilo de fondo y los errores vuelven por {@code onError}:
 * la caja nunca se para a esperar que el papel salga.
 */
public final class CashierPrinter {
    private final Settings settings;

    public CashierPrinter(Settings settings) {
        this.settings = settings;
    }

    public boolean isConfigured() {
        return !printer().isEmpty();
    }

    public String printer() {
        return settings.get(Settings.PRINTER, "");
    }

    public EscPos.Paper paper() {
        return enumOr(EscPos.Paper.class, settings.get(Settings.PAPER, null), EscPos.Paper.MM80);
    }

    public EscPos.CodePage codePage() {
        return enumOr(EscPos.CodePage.class,
                settings.get(Settings.CODEPAGE, null), EscPos.CodePage.PLAIN);
    }

    public RawPrinter.Method method() {
        return enumOr(RawPrinter.Method.class,
                settings.get(Settings.METHOD, null), RawPrinter.Method.DRIVER);
    }

    public EscPos.DrawerPin drawerPin() {
        return enumOr(EscPos.DrawerPin.class,
                settings.get(Settings.DRAWER_PIN, null), EscPos.DrawerPin.PIN2);
    }

    /** Imprime el ticket en segundo plano. onError recibe el mensaje si falla. */
    public void print(Ticket ticket, boolean openDrawer, String jobName, Consumer<String> onError) {
        String name = printer();
        if (name.isEmpty()) {
            onError.accept("No hay impresora configurada. Elígela en Configuración › Impresora.");
            return;
        }
        // Method, code page and pin are read here on the caller's thread, so a settings change
        // after this call does not alter a job already handed to the background.
        RawPrinter.Method m = method();
        EscPos.CodePage cp = codePage();
        EscPos.DrawerPin pin = drawerPin();
        background(() -> {
            if (m == RawPrinter.Method.DRIVER) {
                DriverPrinter.print(name, ticket, jobName);
                if (openDrawer) {
                    // In DRIVER mode the driver draws the ticket but cannot send ESC p, so the
                    // drawer pulse goes as a second RAW job after the ticket. This happens only
                    // when openDrawer is true.
                    RawPrinter.send(name, EscPos.drawerOnly(pin), "Velribex - gaveta", RawPrinter.Method.SPOOLER_RAW);
                }
            } else {
                RawPrinter.send(name, ticket.toEscPos(cp, pin, openDrawer), jobName, m);
            }
        }, onError);
    }

    /** Abre la gaveta sola (sin ticket). */
    public void openDrawer(Consumer<String> onError) {
        String name = printer();
        if (name.isEmpty()) {
            onError.accept("No hay impresora configurada: la gaveta se abre a través de la impresora.");
            return;
        }
        // La gaveta necesita un pulso {@code ESC p}; el driver en modo gráfico no
        // lo sabe transmitir, así que ahí se manda por la cola de Windows en RAW.
        RawPrinter.Method m = method() == RawPrinter.Method.DRIVER
                ? RawPrinter.Method.SPOOLER_RAW : method();
        byte[] pulse = EscPos.drawerOnly(drawerPin());
        background(() -> RawPrinter.send(name, pulse, "Velribex - gaveta", m), onError);
    }

    /**
     * Each job gets its own daemon thread, which does not keep the application alive on exit.
     * onError is called on that thread, not on the UI thread.
     */
    private static void background(Job job, Consumer<String> onError) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                onError.accept("No se pudo imprimir: " + e.getMessage());
            }
        }, "velribex-print");
        t.setDaemon(true);
        t.start();
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * A missing or unknown stored name falls back to def instead of failing. For example, "MM70"
     * as printer.paper gives MM80. Enum.valueOf is case-sensitive.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E def) {
        if (name == null) return def;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
