/*
 * Renders a normalized invoice (a Doc holding Row entries) into A4 page images at three times the
 * point resolution. render builds one page at a time. The first page gets the issuer lines, the
 * dark document box, the optional authorization box and banner, and the buyer box from
 * firstHeader; later pages get a one-line continuation header. Each page then gets the blue table
 * header and as many detail rows as fit above a bottom limit. Header and table methods take and
 * return a running y cursor in points, so each block lands below the previous one. The drawing
 * helpers set font and colour on the shared Graphics2D before every string.
 */
package com.velribex.desktop.ride;

import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.sri.Code128;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lays out an invoice RIDE on an A4 canvas at 3x, returning one image per
 * page: the issuer and document header, the optional authorization box with
 * a Code128 barcode of the access key, the blue-header detail table and the
 * dark totals block.
 *
 * <p>Coordinates below are PDF points (A4 = 595.28 x 841.89, top-left origin);
 * the graphics are scaled by {@link #SCALE} so points map 1:1 to output px.
 */
public final class RideRenderer
{
    /** Drawing scale: points are multiplied by this to reach pixels. */
    private static final float SCALE = 3f;

    /**
     * A4 width and height in points; M is the margin used on every side and the base for the
     * right-aligned column edges.
     */
    private static final float W = 595.28f;
    private static final float H = 841.89f;
    private static final float M = 32f;

    /** Normalized document the renderer draws. Monetary fields are pre-formatted. */
    public static final class Doc
    {
        public String title = "FACTURA";
        public String number = "";
        /**
         * Epoch milliseconds, printed as dd/MM/yyyy HH:mm by a SimpleDateFormat in the JVM default
         * time zone.
         */
        public long date;

        // Authorization block (electronic documents only).
        public boolean electronic;
        /**
         * Printed as text whenever non-null; the barcode is drawn only when it is exactly 49
         * digits.
         */
        public String accessKey;
        /**
         * Any value of 0 or below prints the pending text in red instead of a timestamp.
         */
        public long authorizedAt; // 0 = pending
        public boolean production;

        // Issuer block.
        public String businessName = "";
        /**
         * Used as the title when businessName is empty, and printed again under the title only
         * when it differs from businessName ignoring case.
         */
        public String razonSocial = "";
        public String ruc = "";
        public String dirMatriz = "";
        public String dirEstablecimiento = "";
        public String phone = "";
        public boolean obligadoContabilidad;
        /**
         * Joined on one line with a dot separator inside the authorization box; a non-empty list
         * grows that box from 92 to 104 points.
         */
        public List<String> legends = new ArrayList<String>();

        // Buyer block.
        public String clientName = "";
        /**
         * Compared with DocumentValidator.TYPE_CONSUMIDOR_FINAL; for any other value, typeLabel of
         * it prefixes the client document.
         */
        public String clientIdType = "";
        public String clientDocument = "";
        public String clientEmail;
        public String clientPhone;
        public String clientAddress;
        /**
         * Appended as-is after the standard buyer lines, each adding 12 points to the buyer box
         * height.
         */
        public List<String> clientExtra = new ArrayList<String>();

        // Detail.
        public List<Row> rows = new ArrayList<Row>();

        // Totals block, pre-formatted label/value pairs.
        public List<String[]> totals = new ArrayList<String[]>();
        public String totalLabel = "VALOR TOTAL";
        /**
         * Formatted with Money.format for the grand-total bar, independently of the totals pairs.
         */
        public long totalCents;

        /**
         * Drawn on the left of the totals block starting level with the first totals row, each
         * ellipsized to stay clear of the labels.
         */
        public List<String> notes = new ArrayList<String>();
        /** Optional warning banner. */
        public String banner;
    }

    /** One detail row, pre-formatted monetary strings. */
    public static final class Row
    {
        /**
         * A null code prints as empty; null monetary strings are skipped by right, so the cell
         * stays blank.
         */
        public String code;
        /**
         * Printed with String.valueOf, so only whole quantities can appear.
         */
        public int quantity;
        public String description;
        public String unitPrice;
        public String discount;
        public String total;
        public String iva;
    }

    private static final Color DARK = new Color(0x0b, 0x1f, 0x3a);
    private static final Color BLUE = new Color(0x2f, 0x6b, 0xef);
    private static final Color GREY = new Color(0x64, 0x74, 0x8b);
    private static final Color LINE = new Color(0xe2, 0xe8, 0xf0);
    private static final Color ZEBRA = new Color(0xf8, 0xfa, 0xfc);

    /**
     * Height of every detail row in points and the step pagination checks against the bottom
     * limit.
     */
    private static final float ROW_H = 15f;

    // Detail column x positions (PDF points).
    private static final float C_QTY = 38f;
    private static final float C_CODE = 72f;
    private static final float C_DESC = 144f;
    /**
     * Right edges of the numeric columns measured back from the right margin: with W = 595.28 and
     * M = 32 they are 367.28, 423.28, 471.28 and 557.28.
     */
    private static final float R_UNIT = W - M - 196;
    private static final float R_DISC = W - M - 140;
    private static final float R_IVA = W - M - 92;
    private static final float R_TOTAL = W - M - 6;

    /**
     * Only static methods; no instances.
     */
    private RideRenderer()
    {
    }

    /** Renders the document into page images, paginating the detail table. */
    public static List<BufferedImage> render(Doc d)
    {
        List<BufferedImage> pages = new ArrayList<BufferedImage>();
        // Index of the next detail row to draw, carried across pages.
        int row = 0;
        int pageNo = 1;
        do
        {
            // 595.28 x 3 and 841.89 x 3 round to 1786 x 2526 pixels.
            BufferedImage img = new BufferedImage(
                    Math.round(W * SCALE),
                    Math.round(H * SCALE),
                    BufferedImage.TYPE_INT_RGB);

            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Filled in pixel units before scaling, because a new TYPE_INT_RGB image starts black.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            // From here on every coordinate is in points.
            g.scale(SCALE, SCALE);

            float y = pageNo == 1 ? firstHeader(g, d) : continuationHeader(g, d);
            y = tableHeader(g, y);

            // Rows and totals must end 60 points above the page bottom, which keeps them above the
            // footer drawn at H - 24.
            float bottom = H - 60;
            // Per-page counter, so striping restarts on each page with the first row unshaded.
            int i = 0;
            // A row is placed only if its full 15-point height fits above the limit.
            while (row < d.rows.size() && y + ROW_H <= bottom)
            {
                drawRow(g, d.rows.get(row), y, i++ % 2 == 1);
                y += ROW_H;
                row++;
            }

            boolean done = row >= d.rows.size();
            // When all rows are placed but the totals do not fit, the page is closed and the loop
            // runs again; the next page draws its header, no rows and then the totals. With zero
            // rows the first page carries only headers and totals.
            if (done && y + totalsHeight(d) <= bottom)
            {
                // The 10-point gap is included in totalsHeight; for example, three totals pairs
                // need 20 + 39 + 26 + 10 = 95 points.
                totals(g, d, y + 10);
                footer(g, pageNo);
                g.dispose();
                pages.add(img);
                break;
            }

            footer(g, pageNo);
            g.dispose();
            pages.add(img);
            pageNo++;
        } while (pageNo <= 50); // safety bound
        return pages;
    }

    private static float firstHeader(Graphics2D g, Doc d)
    {
        // The 200-point box sits against the right margin at x = 363.28, so issuer lines are
        // ellipsized to 363.28 - 32 - 10 = 321.28 points.
        float boxW = 200f;
        float boxX = W - M - boxW;
        // Baseline of the first issuer line, 14 points below the top margin.
        float y = M + 14;

        // Issuer title block.
        text(g, ellipsize(g, d.businessName.isEmpty() ? d.razonSocial : d.businessName,
                font(15, true), boxX - M - 10), M, y, font(15, true), DARK);
        y += 16;
        Font small = font(8.5f, false);
        if (!d.razonSocial.isEmpty() && !d.razonSocial.equalsIgnoreCase(d.businessName))
        {
            text(g, ellipsize(g, d.razonSocial, small, boxX - M - 10), M, y, small, DARK);
            y += 11;
        }
        if (!d.ruc.isEmpty())
        {
            text(g, "RUC: " + d.ruc, M, y, font(8.5f, true), DARK);
            y += 11;
        }
        if (!d.dirMatriz.isEmpty())
        {
            text(g, ellipsize(g, "Matriz: " + d.dirMatriz, small, boxX - M - 10), M, y, small, DARK);
            y += 11;
        }
        if (!d.dirEstablecimiento.isEmpty() && !d.dirEstablecimiento.equalsIgnoreCase(d.dirMatriz))
        {
            text(g, ellipsize(g, "Establecimiento: " + d.dirEstablecimiento, small,
                    boxX - M - 10), M, y, small, DARK);
            y += 11;
        }
        if (!d.phone.isEmpty())
        {
            text(g, "Teléfono: " + d.phone, M, y, small, DARK);
            y += 11;
        }

        // Document box (dark).
        fillRound(g, boxX, M, boxW, 62, 8, DARK);
        text(g, d.title, boxX + 12, M + 20, font(13, true), Color.WHITE);
        text(g, "N° " + d.number, boxX + 12, M + 37, font(11, true), Color.WHITE);
        text(g, "Fecha de emisión: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
                .format(new Date(d.date)), boxX + 12, M + 53, font(8.5f, false),
                new Color(0xd6, 0xe4, 0xff));
        // The cursor continues below whichever is taller, the issuer lines or the 62-point box,
        // plus 10 points of spacing.
        y = Math.max(y, M + 62) + 10;

        // Authorization strip (electronic documents only).
        if (d.electronic)
        {
            y = authorizationBox(g, d, y) + 10;
        }

        // The banner strip is a fixed 22 points tall and advances the cursor by 30.
        if (d.banner != null)
        {
            fillRound(g, M, y, W - 2 * M, 22, 6, new Color(0xfe, 0xe2, 0xe2));
            text(g, d.banner, M + 10, y + 15, font(10, true), new Color(0xb9, 0x1c, 0x1c));
            y += 30;
        }

        // Buyer box.
        return clientBox(g, d, y) + 10;
    }

    private static float continuationHeader(Graphics2D g, Doc d)
    {
        text(g, d.title + " N° " + d.number + " (continuación)", M, M + 14,
                font(11, true), DARK);
        // Leaves the table header at y = 60 on continuation pages.
        return M + 28;
    }

    private static float authorizationBox(Graphics2D g, Doc d, float y)
    {
        // The box height is fixed rather than measured, so the left column must fit in 92 points,
        // or 104 with the legends line.
        float h = d.legends.isEmpty() ? 92 : 104;
        // Rounded border.
        strokeRound(g, M, y, W - 2 * M, h, 8, LINE);

        float lx = M + 10;
        Font label = font(7, true);
        Font value = font(8.5f, false);
        float ly = y + 14;
        text(g, "NÚMERO DE AUTORIZACIÓN", lx, ly, label, GREY);
        ly += 11;
        // A null key still fills the slot, with a dash.
        text(g, d.accessKey != null ? d.accessKey : "—", lx, ly, font(7.5f, false), DARK);
        ly += 14;
        text(g, "FECHA Y HORA DE AUTORIZACIÓN", lx, ly, label, GREY);
        ly += 11;
        boolean authorized = d.authorizedAt > 0;
        text(g, authorized
                ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                .format(new Date(d.authorizedAt))
                : "PENDIENTE DE AUTORIZACIÓN",
                lx, ly, font(8.5f, true), authorized ? DARK : new Color(0xcc, 0x4a, 0x75));
        ly += 13;
        text(g, "AMBIENTE: " + (d.production ? "PRODUCCIÓN" : "PRUEBAS")
                + "     EMISIÓN: NORMAL", lx, ly, value, DARK);
        ly += 11;
        // The barcode slot is reserved on the right, so the legends line is limited to 595.28 - 64
        // - 230 - 30 = 271.28 points.
        float barW = 230;
        String legal = "OBLIGADO A LLEVAR CONTABILIDAD: " + (d.obligadoContabilidad ? "SI" : "NO");
        text(g, legal, lx, ly, font(7.5f, true), DARK);
        if (!d.legends.isEmpty())
        {
            ly += 12;
            text(g, ellipsize(g, String.join("   ·   ", d.legends),
                    font(7.5f, true), W - 2 * M - barW - 30), lx, ly, font(7.5f, true), DARK);
        }

        // Access key + barcode on the right side.
        if (d.accessKey != null && d.accessKey.matches("\\d{49}"))
        {
            // Left edge of the barcode slot: 595.28 - 32 - 230 - 10 = 323.28.
            float bx = W - M - barW - 10;
            float by = y + 22;
            float bh = 40;
            text(g, "CLAVE DE ACCESO", bx, y + 15, label, GREY);

            // One entry per module, drawn left to right; true entries become black bars.
            boolean[] mods = Code128.modules(d.accessKey);
            // Draw crisply: no anti-aliasing on the bars, module width snapped
            // to whole device pixels so the scanner sees flat black/white edges.
            AffineTransform saved = g.getTransform();
            Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            // An identity transform makes the following fills use device pixels directly.
            g.setTransform(new AffineTransform());
            // The slot is 230 x 3 = 690 pixels; dividing by the module count and flooring gives
            // the bar width, at least 1. For example, 300 modules give 2 pixels each.
            int px = Math.max(1, (int) Math.floor(barW * SCALE / mods.length));
            // Centres the bars in the slot. With 300 modules of 2 pixels, 200 points are used,
            // leaving 15 on each side, so x0 = round((323.28 + 15) x 3) = 1015.
            int x0 = Math.round((bx + (barW - px * mods.length / SCALE) / 2f) * SCALE);
            int y0 = Math.round(by * SCALE);
            int hPx = Math.round(bh * SCALE);
            g.setColor(Color.BLACK);
            for (int i = 0; i < mods.length; i++)
            {
                if (mods[i])
                {
                    g.fillRect(x0 + i * px, y0, px, hPx);
                }
            }
            // Restores the point-scaled transform and the previous hint so later text is placed
            // and smoothed as before.
            g.setTransform(saved);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
            Font digits = font(6.5f, false);
            FontMetrics fm = g.getFontMetrics(digits);
            // Centres the digit string under the slot using its width in points.
            text(g, d.accessKey, (float) (bx + (barW - fm.stringWidth(d.accessKey)) / 2.0),
                    by + bh + 10, digits, DARK);
        }
        // The box bottom depends only on h, whether or not a barcode was drawn.
        return y + h;
    }

    private static float clientBox(Graphics2D g, Doc d, float y)
    {
        // Lines are collected first so the background height is known before anything is painted.
        List<String> lines = new ArrayList<String>();
        // The final consumer gets a generic label instead of the DocumentValidator label.
        if (!DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(d.clientIdType))
        {
            lines.add(DocumentValidator.typeLabel(d.clientIdType) + ": " + d.clientDocument);
        }
        else
        {
            lines.add("Identificación: " + d.clientDocument);
        }
        String contact = join(d.clientEmail, d.clientPhone);
        if (!contact.isEmpty())
        {
            lines.add(contact);
        }
        if (d.clientAddress != null && !d.clientAddress.isEmpty())
        {
            lines.add("Dirección: " + d.clientAddress);
        }
        lines.addAll(d.clientExtra);

        // 22 points for the name line and padding, plus 12 per line; three lines give a 58-point
        // box.
        float h = 22 + lines.size() * 12;
        fillRound(g, M, y, W - 2 * M, h, 8, ZEBRA);
        Font bold = font(9.5f, true);
        Font f = font(8.5f, false);
        text(g, ellipsize(g, "Cliente: " + d.clientName, bold, W - 2 * M - 20),
                M + 10, y + 15, bold, DARK);
        // First detail line, 13 points below the client-name baseline.
        float ly = y + 28;
        for (String l : lines)
        {
            text(g, ellipsize(g, l, f, W - 2 * M - 20), M + 10, ly, f, DARK);
            ly += 12;
        }
        return y + h;
    }

    private static float tableHeader(Graphics2D g, float y)
    {
        // The 18-point bar is followed by a 2-point gap before the first row.
        fillRound(g, M, y, W - 2 * M, 18, 4, BLUE);
        Font f = font(8, true);
        float ty = y + 12;
        text(g, "Cant.", C_QTY, ty, f, Color.WHITE);
        text(g, "Código", C_CODE, ty, f, Color.WHITE);
        text(g, "Descripción", C_DESC, ty, f, Color.WHITE);
        right(g, "P. unitario", R_UNIT, ty, f, Color.WHITE);
        right(g, "Desc.", R_DISC, ty, f, Color.WHITE);
        right(g, "IVA", R_IVA, ty, f, Color.WHITE);
        right(g, "Precio total", R_TOTAL, ty, f, Color.WHITE);
        return y + 20;
    }

    private static void drawRow(Graphics2D g, Row r, float y, boolean zebra)
    {
        if (zebra)
        {
            g.setColor(ZEBRA);
            g.fill(new Rectangle2D.Float(M, y, W - 2 * M, ROW_H));
        }
        Font f = font(8, false);
        // Text baseline 10.5 points into the 15-point row.
        float ty = y + 10.5f;
        text(g, String.valueOf(r.quantity), C_QTY, ty, f, DARK);
        // Codes are clipped to 144 - 72 - 6 = 66 points.
        text(g, ellipsize(g, r.code == null ? "" : r.code, f, C_DESC - C_CODE - 6), C_CODE, ty, f, DARK);
        // Descriptions are clipped to 367.28 - 144 - 62 = 161.28 points, leaving room for the
        // right-aligned unit price.
        text(g, ellipsize(g, r.description, f, R_UNIT - C_DESC - 62), C_DESC, ty, f, DARK);
        right(g, r.unitPrice, R_UNIT, ty, f, DARK);
        right(g, r.discount, R_DISC, ty, f, DARK);
        right(g, r.iva, R_IVA, ty, f, DARK);
        right(g, r.total, R_TOTAL, ty, f, DARK);
    }

    private static float totalsHeight(Doc d)
    {
        // Mirrors the layout in totals: 20 points of lead-in, 13 per pair, 26 for the grand-total
        // bar and 10 for the gap added by render.
        return 20 + d.totals.size() * 13 + 26 + 10;
    }

    private static void totals(Graphics2D g, Doc d, float y)
    {
        g.setColor(LINE);
        // The stroke stays set on g after this method returns.
        g.setStroke(new BasicStroke(0.8f));
        g.draw(new Line2D.Float(M, y - 4, W - M, y - 4));

        // Labels start 220 points left of the right margin, at x = 343.28; values are
        // right-aligned to the total column.
        float labelX = W - M - 220;
        Font f = font(8.5f, false);
        float ly = y + 10;
        // Each pair needs the label at index 0 and the value at index 1.
        for (String[] t : d.totals)
        {
            text(g, t[0], labelX, ly, f, DARK);
            right(g, t[1], R_TOTAL, ly, f, DARK);
            ly += 13;
        }
        // Dark grand-total bar.
        fillRound(g, labelX - 8, ly - 6, W - M - labelX + 8, 22, 6, DARK);
        // The bar starts 6 points above ly, and its label baseline sits 9 points below ly.
        text(g, d.totalLabel, labelX, ly + 9, font(11, true), Color.WHITE);
        right(g, Money.format(d.totalCents), R_TOTAL, ly + 9, font(11, true), Color.WHITE);

        // Notes on the left of the same block.
        float nx = M;
        // Notes start level with the first totals row, at the left margin.
        float ny = y + 10;
        Font nf = font(8.5f, false);
        for (String n : d.notes)
        {
            text(g, ellipsize(g, n, nf, labelX - M - 20), nx, ny, nf, DARK);
            ny += 12;
        }
    }

    private static void footer(Graphics2D g, int page)
    {
        Font f = font(7, false);
        // Page 1 and later pages share the same footer, 24 points above the page bottom.
        text(g, "Documento generado con Velribex", M, H - 24, f, GREY);
        right(g, "Página " + page, W - M, H - 24, f, GREY);
    }

    // ---------------------------------------------------------------------
    // Drawing helpers.
    // ---------------------------------------------------------------------

    private static Font font(float size, boolean bold)
    {
        // The Font constructor takes an integer size, so sizes such as 8.5 come from deriveFont.
        return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, 10)
                .deriveFont(size);
    }

    private static void text(Graphics2D g, String s, float x, float y, Font f, Color c)
    {
        // Null strings draw nothing, so optional fields can be passed directly.
        if (s == null)
        {
            return;
        }
        g.setFont(f);
        g.setColor(c);
        g.drawString(s, x, y);
    }

    private static void right(Graphics2D g, String s, float rightX, float y, Font f, Color c)
    {
        if (s == null)
        {
            return;
        }
        // Metrics are measured in the current user space, so the width is in points under the page
        // scale.
        FontMetrics fm = g.getFontMetrics(f);
        text(g, s, rightX - fm.stringWidth(s), y, f, c);
    }

    private static String ellipsize(Graphics2D g, String s, Font f, float maxWidth)
    {
        // Null becomes empty, so callers can pass nullable fields.
        if (s == null)
        {
            return "";
        }
        FontMetrics fm = g.getFontMetrics(f);
        if (fm.stringWidth(s) <= maxWidth)
        {
            return s;
        }
        String t = s;
        // Drops one character at a time until the text plus the ellipsis fits, stopping at one
        // character, so very narrow widths still get at least one character and the ellipsis.
        while (t.length() > 1 && fm.stringWidth(t + "…") > maxWidth)
        {
            t = t.substring(0, t.length() - 1);
        }
        return t + "…";
    }

    private static void fillRound(Graphics2D g, float x, float y, float w, float h, float r, Color c)
    {
        g.setColor(c);
        // RoundRectangle2D takes arc diameters, hence r x 2.
        g.fill(new RoundRectangle2D.Float(x, y, w, h, r * 2, r * 2));
    }

    private static void strokeRound(Graphics2D g, float x, float y, float w, float h, float r, Color c)
    {
        g.setColor(c);
        // A 1-point stroke, 3 pixels at the page scale; it stays set on g afterwards.
        g.setStroke(new BasicStroke(1f));
        g.draw(new RoundRectangle2D.Float(x, y, w, h, r * 2, r * 2));
    }

    private static String join(String a, String b)
    {
        StringBuilder sb = new StringBuilder();
        // Blank or null values are dropped after trimming; an empty result tells clientBox to skip
        // the contact line.
        if (a != null && !a.trim().isEmpty())
        {
            sb.append("Correo: ").append(a.trim());
        }
        if (b != null && !b.trim().isEmpty())
        {
            if (sb.length() > 0)
            {
                sb.append("    ");
            }
            sb.append("Teléfono: ").append(b.trim());
        }
        return sb.toString();
    }
}
