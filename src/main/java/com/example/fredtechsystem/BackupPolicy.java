package com.example.fredtechsystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Política pura del respaldo. Las diarias (FredTech_Auto_YYYY-MM-DD.zip)
 * rotan guardando las últimas 7; las manuales (FredTech_Respaldo_fecha_hora.zip)
 * no rotan aquí. Recordatorio semanal por correo con reloj inyectable.
 */
public final class BackupPolicy {
    private BackupPolicy() {}

    public static final String AUTO_PREFIX = "FredTech_Auto_";
    public static final String MANUAL_PREFIX = "FredTech_Respaldo_";
    public static final String EXTENSION = ".zip";
    public static final int KEEP_AUTO = 7;
    /**
     * 20 hours rather than 24, so a daily run can drift earlier: after a backup at 10:00, the next
     * one is due from 06:00 the following day.
     */
    public static final long AUTO_INTERVAL_MS = 20L * 60 * 60 * 1000; // 20 h
    public static final long EMAIL_REMINDER_MS = 7L * 24 * 60 * 60 * 1000;

    /** ¿Toca respaldo automático? Sin respaldo previo, pasado el intervalo o con reloj atrasado. */
    public static boolean isAutoDue(long lastAutoMillis, long nowMillis) {
        // A value of 0 or below means there was never a backup. A clock set back before the last
        // backup also makes one due, so it cannot stall until the clock catches up.
        return lastAutoMillis <= 0 || nowMillis - lastAutoMillis >= AUTO_INTERVAL_MS
                || nowMillis < lastAutoMillis; // reloj retrocedido
    }

    /** ¿Toca recordar enviar el respaldo por correo? SOLO si hay datos. */
    public static boolean isEmailReminderDue(long lastEmailMillis, long nowMillis,
                                             boolean hasData) {
        // With no data there is never a reminder, even if nothing was ever emailed.
        if (!hasData) return false;
        return lastEmailMillis <= 0
                || nowMillis - lastEmailMillis >= EMAIL_REMINDER_MS;
    }

    public static String autoName(long millis) {
        // The name carries only the date, so two automatic backups on the same day share one name.
        // Locale.US keeps ASCII digits so the names sort by date.
        return AUTO_PREFIX + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(millis)) + EXTENSION;
    }

    public static String manualName(long millis) {
        return MANUAL_PREFIX + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US)
                .format(new Date(millis)) + EXTENSION;
    }

    public static boolean isBackupName(String name) {
        return name != null && name.endsWith(EXTENSION)
                && (name.startsWith(AUTO_PREFIX) || name.startsWith(MANUAL_PREFIX));
    }

    /** Los automáticos que sobran tras conservar los KEEP_AUTO más recientes. */
    public static List<String> autoToDelete(List<String> names) {
        List<String> autos = new ArrayList<>();
        for (String n : names) {
            // Manual backups are never selected here, so they are never rotated.
            if (n != null && n.startsWith(AUTO_PREFIX) && n.endsWith(EXTENSION)) {
                autos.add(n);
            }
        }
        // YYYY-MM-DD ordena lexicográficamente = cronológicamente
        Collections.sort(autos, Collections.reverseOrder());
        if (autos.size() <= KEEP_AUTO) return new ArrayList<>();
        // The list is newest first, so everything from index KEEP_AUTO on is older. For example, 9
        // automatic names give 2 to delete, and 7 or fewer give an empty list.
        return new ArrayList<>(autos.subList(KEEP_AUTO, autos.size()));
    }

    /** Antigüedad legible del último respaldo ("hoy 14:30", "ayer 22:10",
     *  "hace 3 días", "nunca"). Días calendario, no 24 h. */
    public static String ago(long lastMillis, long nowMillis) {
        if (lastMillis <= 0) return "nunca";
        long today = ReportPeriod.startOfDay(nowMillis);
        String hm = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastMillis));
        if (lastMillis >= today) return "hoy " + hm;
        if (lastMillis >= ReportPeriod.addDays(today, -1)) return "ayer " + hm;
        // Anything before yesterday is at least 2 calendar days old, so 2 is the lower bound. The
        // span runs between local midnights, not between the exact times.
        long days = Math.max(2, (today - ReportPeriod.startOfDay(lastMillis))
                / (24L * 60 * 60 * 1000));
        return "hace " + days + " días";
    }
}
