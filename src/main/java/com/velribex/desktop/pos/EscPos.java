package com.velribex.desktop.pos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Constructor de comandos ESC/POS: el lenguaje común de las impresoras
 * térmicas.
 *
 * Construye un buffer de bytes con texto, alineación, negrita, corte de papel
 * y pulso a la gaveta. El texto se convierte según la página de códigos
 * elegida, porque las tildes y la ñ no viajan solas.
 */
public final class EscPos {
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;

    // ── Tipos ──────────────────────────────────────────────────────────────────

    /** Anchura del papel. Define cuántos caracteres caben por línea. */
    public enum Paper {
        MM58(32, "58 mm"),
        MM80(48, "80 mm");

        public final int columns;
        public final String label;

        Paper(int columns, String label) {
            this.columns = columns;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Página de códigos con la que encodear el texto.
     *
     * PLAIN no usa {@code ESC t}: quita las tildes y deja la ñ como n.
     */
    public enum CodePage {
        /**
         * escT −1 means no ESC t is sent and the printer keeps its own table. Output is ASCII
         * only.
         */
        PLAIN("Sin tildes (funciona en todas)", -1, "US-ASCII"),
        CP850("CP850 – Latino (ESC t 2)", 2, "IBM850"),
        CP858("CP858 – Latino con € (ESC t 19)", 19, "IBM00858"),
        WIN1252("Windows-1252 (ESC t 16)", 16, "windows-1252");

        public final String label;
        final int escT;
        final Charset charset;

        CodePage(String label, int escT, String charset) {
            this.label = label;
            this.escT = escT;
            // Charset.forName throws during enum initialization if the JRE lacks the charset,
            // which makes every constant unusable.
            this.charset = Charset.forName(charset);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Qué patilla del puerto de gaveta manda el pulso. */
    public enum DrawerPin {
        PIN2("Pin 2 (lo normal)", 0),
        PIN5("Pin 5", 1);

        public final String label;
        final int m;

        DrawerPin(String label, int m) {
            this.label = label;
            this.m = m;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // ── Constructor ────────────────────────────────────────────────────────────

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Paper paper;
    private final CodePage codePage;

    public EscPos(Paper paper, CodePage codePage) {
        this.paper = paper;
        this.codePage = codePage;
        // ESC @ goes first so each buffer starts from default alignment, bold and size. ESC t must
        // come after it because the reset restores the default table.
        raw(ESC, '@'); // reset de la impresora
        if (codePage.escT >= 0) {
            raw(ESC, 't', codePage.escT);
        }
    }

    public int columns() {
        return paper.columns;
    }

    public EscPos alignLeft() {
        return raw(ESC, 'a', 0);
    }

    public EscPos alignCenter() {
        return raw(ESC, 'a', 1);
    }

    public EscPos alignRight() {
        return raw(ESC, 'a', 2);
    }

    public EscPos bold(boolean on) {
        return raw(ESC, 'E', on ? 1 : 0);
    }

    /** Letra doble de alto y ancho. */
    public EscPos big(boolean on) {
        // 0x11 sets both the width and height multipliers to 2.
        return raw(GS, '!', on ? 0x11 : 0);
    }

    public EscPos text(String s) {
        byte[] b = encode(s);
        out.write(b, 0, b.length);
        return this;
    }

    public EscPos line(String s) {
        return text(s).raw('\n');
    }

    /** Renglón con el concepto a la izquierda y el importe pegado al borde derecho. */
    public EscPos row(String left, String right) {
        return line(pad(left, right, paper.columns));
    }

    public EscPos separator() {
        return line(repeat('-', paper.columns));
    }

    public EscPos feed(int lines) {
        // ESC d takes a single byte, so the count is clamped to 0..255.
        return raw(ESC, 'd', Math.max(0, Math.min(lines, 255)));
    }

    /** Corte con avance previo (GS V 'B' n). */
    public EscPos cut() {
        return raw(GS, 'V', 'B', 0);
    }

    /** Pulso eléctrico a la gaveta (ESC p). */
    public EscPos openDrawer(DrawerPin pin) {
        // ESC p m t1 t2: times are in 2 ms units, so 25 and 250 give 50 ms on and 500 ms off.
        return raw(ESC, 'p', pin.m, 25, 250);
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    /** Solo el pulso de gaveta, sin ticket. */
    public static byte[] drawerOnly(DrawerPin pin) {
        // Paper has no effect here. PLAIN sends no ESC t, so the bytes are only ESC @ followed by
        // ESC p.
        return new EscPos(Paper.MM58, CodePage.PLAIN).openDrawer(pin).bytes();
    }

    // ── Interno ────────────────────────────────────────────────────────────────

    private EscPos raw(int... bytes) {
        for (int b : bytes) {
            // write(int) keeps only the low 8 bits of each value.
            out.write(b);
        }
        return this;
    }

    private byte[] encode(String s) {
        if (codePage == CodePage.PLAIN) {
            return plain(s).getBytes(codePage.charset);
        }
        // Characters the charset cannot map become its replacement byte instead of throwing.
        return s.getBytes(codePage.charset);
    }

    /**
     * Quita las tildes por descomposición: á → a, ñ → n; lo que no es ASCII
     * imprimible (como €) desaparece. Los saltos de línea sobreviven.
     */
    static String plain(String s) {
        // NFD splits á into a plus a combining mark, and the filter below drops the mark. Tabs and
        // \r are dropped as well.
        String n = Normalizer.normalize(s.replace('ñ', 'n').replace('Ñ', 'N'), Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(n.length());
        for (char ch : n.toCharArray()) {
            if (ch == '\n' || (ch >= 0x20 && ch < 0x7f)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Concepto + importe en una línea de {@code width} columnas, con espacios en medio. */
    static String pad(String left, String right, int width) {
        // Lengths count chars, not printed columns, so text after plain() or with multi-byte code
        // pages can shift the right edge.
        int space = width - left.length() - right.length();
        if (space < 1) {
            // No cabe: se recorta el concepto, el importe manda.
            int keep = Math.max(0, width - right.length() - 1);
            left = left.substring(0, Math.min(left.length(), keep));
            space = width - left.length() - right.length();
        }
        return left + repeat(' ', Math.max(1, space)) + right;
    }

    static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
