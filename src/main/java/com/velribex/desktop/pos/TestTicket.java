package com.velribex.desktop.pos;

import com.example.fredtechsystem.Money;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fixed test ticket. It prints accented characters to check the code page,
 * and the bottom carries a ruler so a wrong column width is visible at a
 * glance.
 */
public final class TestTicket {

    private TestTicket() {
    }

    public static Ticket build(EscPos.Paper paper) {
        Ticket t = new Ticket(paper);
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());

        t.alignCenter().big(true).bold(true).line("VELRIBEX").big(false).bold(false)
                .line("Ticket de prueba").line(now).alignLeft().separator();

        // The lines work out to 2 x 1.25 = 2.50, 1 x 3.50 and 3 x 0.45 = 1.35, for a subtotal of
        // 735 cents.
        long[][] demo = {{2, 125}, {1, 350}, {3, 45}};   // qty, unit price (cents)
        String[] names = {"Leche entera 1L", "Café molido 250g", "Pan de yuca"};
        long subtotal = 0;
        for (int i = 0; i < demo.length; i++) {
            // The quantity is narrowed to int for Money.times.
            long line = Money.times(demo[i][1], (int) demo[i][0]);
            subtotal += line;
            t.line(names[i]);
            t.row("  " + demo[i][0] + " x " + Money.format(demo[i][1]), Money.format(line));
        }
        long iva = Money.iva(subtotal, 15);
        t.separator()
         .row("Subtotal", Money.format(subtotal))
         .row("IVA 15%", Money.format(iva))
         .bold(true).row("TOTAL", Money.format(subtotal + iva)).bold(false)
         .separator()
         .line("Tildes: á é í ó ú  Ñ ñ  ¿? ¡!")
         .line("Si arriba ves letras raras,")
         .line("cambia la tabla de caracteres.")
         .separator('=')
         .line(columnsRuler(paper.columns))
         .alignCenter().line("¡Gracias por su compra!");
        return t;
    }

    /** {@code 123456789012...} out to the printer's column width. */
    static String columnsRuler(int columns) {
        StringBuilder sb = new StringBuilder(columns);
        // Only the last digit of each column number is printed. On 42 columns the ruler ends in
        // "...9012", so the final digit gives the width mod 10.
        for (int i = 1; i <= columns; i++) sb.append(i % 10);
        return sb.toString();
    }
}
