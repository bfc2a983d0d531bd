package com.velribex.desktop.pos;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Imprime por el driver de Windows en modo GRÁFICO, para impresoras que no
 * saben hablar ESC/POS (las que solo tienen un driver clásico).
 *
 * El driver no sabe cortar ni abrir la gaveta (eso lo hace el disparo
 * ESC/POS que {@link RawPrinter} sigue mandando por la cola). Lo que sí hace
 * bien es dibujar fuente monoespaciada: el mismo {@link Ticket} se vuelve
 * texto alineado, justo como por RAW.
 */
public final class DriverPrinter {
    /** Puntos de Java 2D por milímetro (1/72 de pulgada). */
    private static final double POINTS_PER_MM = 2.834645669291339;
    /** Margen lateral fijo, mm a cada lado. El papel térmico no es imprimible del todo. */
    private static final double SIDE_MARGIN_MM = 2.0;
    /** Anchura de una columna monoespaciada respecto a su tamaño. */
    private static final double CHAR_WIDTH_EM = 0.6;
    /** Alto de línea respecto al tamaño: 115%. */
    private static final double LINE_SPACING = 1.15;

    private DriverPrinter() {
    }

    /**
     * Manda el ticket al driver de la impresora indicada, por su nombre en
     * Windows. Bloquea hasta que el driver ha aceptado el trabajo: llamar desde
     * el hilo de fondo ({@link CashierPrinter#print}).
     */
    public static void print(String printerName, Ticket ticket, String jobName) throws PrintException {
        // The name must match exactly, case included; the first match wins.
        PrintService service = null;
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (s.getName().equals(printerName)) {
                service = s;
                break;
            }
        }
        if (service == null) {
            throw new PrintException("No encuentro la impresora \"" + printerName + "\".");
        }

        PageFormat format = pageFormat(ticket);
        Printable printable = printable(ticket);

        PrinterJob job = PrinterJob.getPrinterJob();
        try {
            job.setPrintService(service);
            job.setJobName(jobName);
            job.setPrintable(printable, format);
            job.print();
        } catch (PrinterException e) {
            throw new PrintException("El driver de Windows no pudo imprimir: " + e.getMessage());
        }
    }

    /** Formato de hoja: el ancho real del rollo y la altura justa del contenido. */
    static PageFormat pageFormat(Ticket ticket) {
        // Example for 80 mm: 80 × 2.8346 ≈ 226.8 pt wide, and 226.8 − 2 × 2 mm ≈ 215.4 pt
        // printable.
        double width = paperWidthMm(ticket) * POINTS_PER_MM;
        double printable = width - 2 * SIDE_MARGIN_MM * POINTS_PER_MM;
        double lineHeight = fontSize(ticket) * LINE_SPACING;
        double contentHeight = 0;
        for (Ticket.Line l : ticket.lines()) {
            // Big lines count double, like the doubled font in TicketPrintable. Height uses the
            // requested size and drawing can only shrink it, so the content never runs past this
            // height.
            contentHeight += l.big ? lineHeight * 2 : lineHeight;
        }
        // Adds 20 mm (≈ 56.7 pt) of paper below the last line.
        double height = contentHeight + 20 * POINTS_PER_MM;

        Paper paper = new Paper();
        paper.setSize(width, height);
        // The imageable area starts at y = 0, so there is no top margin.
        paper.setImageableArea(SIDE_MARGIN_MM * POINTS_PER_MM, 0, printable, height);

        PageFormat format = new PageFormat();
        format.setOrientation(PageFormat.PORTRAIT);
        format.setPaper(paper);
        return format;
    }

    /** Dibuja el ticket ya compuesto, línea a línea, en fuente monoespaciada. */
    static Printable printable(Ticket ticket) {
        float size = fontSize(ticket);
        return new TicketPrintable(ticket, size);
    }

    private static double paperWidthMm(Ticket ticket) {
        return ticket.paper() == EscPos.Paper.MM58 ? 58 : 80;
    }

    /**
     * Tamaño de letra para que {@code columns()} columnas llenen la imprimible.
     * Se supone que una columna mide 0,6 veces el tamaño de la fuente.
     */
    private static float fontSize(Ticket ticket) {
        double printable = (paperWidthMm(ticket) - 2 * SIDE_MARGIN_MM) * POINTS_PER_MM;
        // Example: 80 mm, 48 columns gives 215.4 / (48 × 0.6) ≈ 7.48 pt. 58 mm, 32 columns gives
        // 153.1 / 19.2 ≈ 7.97 pt.
        return (float) (printable / (ticket.columns() * CHAR_WIDTH_EM));
    }

    /** La hoja de texto, dibujada con la fuente lógica {@link Font#MONOSPACED}. */
    private static final class TicketPrintable implements Printable {
        private final Ticket ticket;
        private final float fontSize;

        TicketPrintable(Ticket ticket, float fontSize) {
            this.ticket = ticket;
            this.fontSize = fontSize;
        }

        @Override
        public int print(Graphics graphics, PageFormat pf, int pageIndex) {
            // The page height already holds the whole ticket, so only page 0 exists.
            if (pageIndex > 0) return NO_SUCH_PAGE;
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.translate(pf.getImageableX(), pf.getImageableY());
            double width = pf.getImageableWidth();

            // La anchura real la decide la fuente, no el tamaño que pidamos:
            // encogemos hasta que {@code columns} columnas quepan de lado a lado.
            float base = measuredSize(g, width);
            double baseLine = base * LINE_SPACING;
            double y = 0;
            for (Ticket.Line l : ticket.lines()) {
                float size = l.big ? base * 2 : base;
                // The Font constructor takes only an int size; deriveFont sets the fractional
                // size.
                g.setFont(new Font(Font.MONOSPACED, l.bold ? Font.BOLD : Font.PLAIN, 10).deriveFont(size));
                FontMetrics fm = g.getFontMetrics();
                // y moves before drawing, so it marks the bottom of the line. Subtracting the
                // descent sets the baseline above it.
                y += l.big ? baseLine * 2 : baseLine;

                String text = fit(l.text, fm, width);
                double textWidth = fm.stringWidth(text);
                double x;
                if (l.align == Ticket.Align.CENTER) {
                    x = (width - textWidth) / 2;
                } else if (l.align == Ticket.Align.RIGHT) {
                    x = width - textWidth;
                } else {
                    x = 0;
                }
                // The clamp keeps a single character wider than the area from starting left of the
                // margin.
                g.drawString(text, (float) Math.max(0, x), (float) (y - fm.getDescent()));
            }
            return PAGE_EXISTS;
        }

        /** Mayor tamaño (hasta el pedido) en el que las columnas caben en la anchura. */
        private float measuredSize(Graphics2D g, double width) {
            // Measured in bold so the width also holds for bold lines. Big lines at double size
            // fit only half the columns, and fit() trims them.
            String full = EscPos.repeat('0', ticket.columns());
            float size = fontSize;
            // Shrinks by 2% per step for at most 60 steps, ending near 0.98^60 ≈ 0.30 of the
            // requested size. That size is returned even if it still does not fit.
            for (int i = 0; i < 60; i++) {
                Font f = new Font(Font.MONOSPACED, Font.BOLD, 10).deriveFont(size);
                if (g.getFontMetrics(f).stringWidth(full) <= width) {
                    return size;
                }
                size *= 0.98f;
            }
            return size;
        }

        /** Recorta la línea por la derecha hasta que quepa en la anchura. */
        private static String fit(String text, FontMetrics fm, double width) {
            String t = text;
            // Always keeps at least one character even if it does not fit. Empty text stays empty.
            while (t.length() > 1 && fm.stringWidth(t) > width) {
                t = t.substring(0, t.length() - 1);
            }
            return t;
        }
    }
}
