package com.example.fredtechsystem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Período de reporte por filtros rápidos. PURO (sin Android) y con reloj
 * inyectable: cada factoría recibe "ahora" en millis.
 *
 * Un período es [from, to): desde las 00:00 locales del primer día hasta las
 * 00:00 del SIGUIENTE al último. "Este mes" = el mes en curso completo.
 */
public final class ReportPeriod {

    public final long from;
    public final long to;
    /** Texto humano, p. ej. "14/04/2026 al 21/04/2026". */
    public final String label;

    private ReportPeriod(long from, long to, String label) {
        this.from = from;
        this.to = to;
        this.label = label;
    }

    // ---- Factorías (todas reciben millis; pasar System.currentTimeMillis()) ----

    /** Hoy. */
    public static ReportPeriod today(long nowMillis) {
        long start = startOfDay(nowMillis);
        // The end is calculated with Calendar, not +24 h, so a 23 h or 25 h daylight-saving day
        // still ends at the next local midnight.
        return new ReportPeriod(start, addDays(start, 1), "Hoy " + day(start));
    }

    /** Ayer. */
    public static ReportPeriod yesterday(long nowMillis) {
        long today0 = startOfDay(nowMillis);
        long from = addDays(today0, -1);
        return new ReportPeriod(from, today0, "Ayer " + day(from));
    }

    /** Últimos 7 días (hoy inclusive). */
    public static ReportPeriod last7Days(long nowMillis) {
        long tomorrow0 = addDays(startOfDay(nowMillis), 1);
        // Tomorrow minus 7 is today plus the 6 days before it. For example, now on the 21st gives
        // the 15th 00:00 up to the 22nd 00:00.
        long from = addDays(tomorrow0, -7);
        return new ReportPeriod(from, tomorrow0,
                "Últimos 7 días (" + day(from) + " al " + day(addDays(tomorrow0, -1)) + ")");
    }

    /** Mes en curso completo (del 1 al último día). */
    public static ReportPeriod thisMonth(long nowMillis) {
        long from = startOfMonth(nowMillis);
        // Days later in the month than today are included in the period.
        return new ReportPeriod(from, addMonths(from, 1),
                "Este mes (" + monthName(from) + ")");
    }

    /** Mes calendario anterior completo. */
    public static ReportPeriod lastMonth(long nowMillis) {
        long thisMonth0 = startOfMonth(nowMillis);
        long from = addMonths(thisMonth0, -1);
        return new ReportPeriod(from, thisMonth0, "Mes anterior (" + monthName(from) + ")");
    }

    /**
     * Período a partir del selector de calendario, que entrega la fecha
     * elegida como MEDIA NOCHE UTC de ese día. Se convierte a días LOCALES
     * (zona actual); el último día es inclusivo (to = día siguiente a las
     * 00:00 local).
     *
     * @param startUtcMidnight media noche UTC del primer día elegido
     * @param endUtcMidnight   media noche UTC del último día elegido
     */
    public static ReportPeriod fromPickerUtc(long startUtcMidnight, long endUtcMidnight) {
        // Reversed dates are swapped, so from is never after to.
        long a = Math.min(startUtcMidnight, endUtcMidnight);
        long b = Math.max(startUtcMidnight, endUtcMidnight);
        // Día-fecha elegido (en UTC) → medianoche LOCAL de ese mismo día.
        long fromLocal = localDayFromUtc(a);
        long lastLocal = localDayFromUtc(b);
        String label = fromLocal == lastLocal
                ? day(fromLocal)
                : day(fromLocal) + " al " + day(lastLocal);
        return new ReportPeriod(fromLocal, addDays(lastLocal, 1), label);
    }

    /** Media noche UTC de ESTE período (para preseleccionar el selector):
     *  el primer día y el último día (to es exclusivo → el día anterior). */
    public long pickerStartUtc() {
        return utcFromLocalDay(from);
    }

    public long pickerEndUtc() {
        // to is exclusive, so the last day shown is the day before it.
        return utcFromLocalDay(addDays(to, -1));
    }

    private static long localDayFromUtc(long utcMidnight) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMidnight);
        // The UTC date fields are copied into a cleared local Calendar. In UTC-5, midnight UTC on
        // the 14th is 19:00 local on the 13th. Converting the instant would fall on the wrong day,
        // but copying the fields gives local 00:00 on the 14th.
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH),
                utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return local.getTimeInMillis();
    }

    private static long utcFromLocalDay(long localMidnight) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(localMidnight);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH),
                local.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return utc.getTimeInMillis();
    }

    /** Sufijo de archivo sin caracteres raros, p. ej. "20260414_20260420". */
    public String fileSuffix() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String a = f.format(new Date(from));
        // to is exclusive, so the last included day is to minus 1 day. A one-day period gives a
        // single date.
        String b = f.format(new Date(addDays(to, -1)));
        return a.equals(b) ? a : a + "_" + b;
    }

    // ---- Utilidades de calendario en la zona local ----

    static long startOfDay(long millis) {
        // This uses the default time zone at call time, so every period follows the device's
        // current zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long startOfMonth(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(millis));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    static long addDays(long millis, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar handles month lengths and daylight-saving changes. Adding months to day 1
        // always lands on day 1.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    static long addMonths(long millis, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    private static final Locale ES = Locale.forLanguageTag("es-EC");

    static String day(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", ES)
                .format(new Date(millis));
    }

    private static String monthName(long millis) {
        String m = new SimpleDateFormat("MMMM yyyy", ES)
                .format(new Date(millis));
        // Capitalizar: "abril 2026" → "Abril 2026".
        return m.isEmpty() ? m : Character.toUpperCase(m.charAt(0)) + m.substring(1);
    }
}
