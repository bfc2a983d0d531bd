package com.velribex.desktop.pos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A receipt as styled text lines, renderable to ESC/POS; the lines are also
 * exposed read-only through {@link #lines()}.
 *
 * <p>No totals are computed here; callers supply finished text.
 */
public final class Ticket {

    /** A line with its styling. */
    public static final class Line {
        public final String text;
        public final Align align;
        public final boolean bold;
        public final boolean big;

        Line(String text, Align align, boolean bold, boolean big) {
            this.text = text;
            this.align = align;
            this.bold = bold;
            this.big = big;
        }
    }

    public enum Align { LEFT, CENTER, RIGHT }

    /**
     * The current style is copied into each Line when it is added. Changing the style later never
     * alters lines already added.
     */
    private final List<Line> lines = new ArrayList<>();
    private final EscPos.Paper paper;
    private Align align = Align.LEFT;
    private boolean bold;
    private boolean big;

    public Ticket(EscPos.Paper paper) {
        this.paper = paper;
    }

    public EscPos.Paper paper() {
        return paper;
    }

    public int columns() {
        return paper.columns;
    }

    public List<Line> lines() {
        // This is a read-only view, so it also reflects lines added after the call.
        return Collections.unmodifiableList(lines);
    }

    // -- styling state -----------------------------------------------------

    public Ticket alignLeft() {
        align = Align.LEFT;
        return this;
    }

    public Ticket alignCenter() {
        align = Align.CENTER;
        return this;
    }

    public Ticket alignRight() {
        align = Align.RIGHT;
        return this;
    }

    public Ticket bold(boolean on) {
        bold = on;
        return this;
    }

    public Ticket big(boolean on) {
        big = on;
        return this;
    }

    // -- lines -------------------------------------------------------------

    public Ticket line(String text) {
        // The line captures the alignment, bold and big values in effect right now.
        lines.add(new Line(text, align, bold, big));
        return this;
    }

    /** Two columns: description flush left, amount flush right. */
    public Ticket row(String left, String right) {
        // Rows and separators are always left-aligned and then restore the previous alignment.
        // Bold and big still apply to them.
        Align keep = align;
        align = Align.LEFT;
        line(EscPos.pad(left, right, paper.columns));
        align = keep;
        return this;
    }

    public Ticket separator(char c) {
        Align keep = align;
        align = Align.LEFT;
        line(EscPos.repeat(c, paper.columns));
        align = keep;
        return this;
    }

    public Ticket separator() {
        return separator('-');
    }

    // -- rendering ---------------------------------------------------------

    /** Renders to ESC/POS bytes, writing only the control codes that change. */
    public byte[] toEscPos(EscPos.CodePage codePage, EscPos.DrawerPin drawerPin, boolean openDrawer) {
        EscPos p = new EscPos(paper, codePage);
        // The null starting states force the first line to emit every style code, so no state
        // carries over from an earlier job on the printer.
        Align curAlign = null;
        Boolean curBold = null;
        Boolean curBig = null;
        for (Line ln : lines) {
            // Only change what changed, so the output is not a wall of codes.
            if (ln.align != curAlign) {
                if (ln.align == Align.CENTER) p.alignCenter();
                else if (ln.align == Align.RIGHT) p.alignRight();
                else p.alignLeft();
                curAlign = ln.align;
            }
            if (curBold == null || ln.bold != curBold) {
                p.bold(ln.bold);
                curBold = ln.bold;
            }
            if (curBig == null || ln.big != curBig) {
                p.big(ln.big);
                curBig = ln.big;
            }
            p.line(ln.text);
        }
        // The drawer pulse is appended after the cut in the same byte stream.
        p.feed(4).cut();
        if (openDrawer) p.openDrawer(drawerPin);
        return p.bytes();
    }
}
