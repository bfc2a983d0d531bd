/*
 * Turns a list of rendered page images into a PDF with one A4 page per image. Every image is first
 * encoded as JPEG, so an encoding failure throws before any PDF byte reaches the stream. The
 * objects are then written in a fixed order, catalog, page tree, then a page, content stream and
 * image per page, while the inner Writer counts bytes so it can emit a cross-reference table of
 * exact offsets at the end. The output stream is flushed but not closed.
 */
package com.velribex.desktop.ride;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Minimal pure-Java PDF writer: each page is a full-bleed JPEG XObject (DCTDecode).
 */
public final class ImagePdf {
    private ImagePdf() {}

    public static final float PAGE_W = 595.28f;   // A4 width in PDF points
    public static final float PAGE_H = 841.89f;   // A4 height

    public static void write(List<BufferedImage> pages, OutputStream out) throws IOException {
        List<byte[]> jpegs = new ArrayList<>();
        for (BufferedImage img : pages) jpegs.add(jpeg(img, 0.95f));

        Writer w = new Writer(out);
        int n = pages.size();
        w.header();
        // Objects: 1 Catalog, 2 Pages, then per page: Page, Content, Image.
        w.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        // Page i gets object number 3 + 3i, its content stream the next number and its image the
        // one after; with two pages the objects are 3, 4, 5 and 6, 7, 8.
        for (int i = 0; i < n; i++) kids.append(3 + i * 3).append(" 0 R ");
        w.obj(2, "<< /Type /Pages /Count " + n + " /Kids [" + kids + "] >>");

        for (int i = 0; i < n; i++) {
            int page = 3 + i * 3, content = page + 1, image = page + 2;
            BufferedImage img = pages.get(i);
            w.obj(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "]"
                    + " /Resources << /XObject << /Im0 " + image + " 0 R >> >>"
                    + " /Contents " + content + " 0 R >>");
            // The cm matrix scales the image's unit square to the whole page, so every image is
            // stretched to A4 whatever its aspect ratio.
            String draw = "q " + PAGE_W + " 0 0 " + PAGE_H + " 0 0 cm /Im0 Do Q";
            byte[] drawBytes = draw.getBytes(StandardCharsets.US_ASCII);
            // The Length is the byte count of the ASCII drawing commands, which equals the
            // character count.
            w.stream(content, "<< /Length " + drawBytes.length + " >>", drawBytes);
            byte[] jpg = jpegs.get(i);
            w.stream(image, "<< /Type /XObject /Subtype /Image /Width " + img.getWidth()
                    + " /Height " + img.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                    + " /Filter /DCTDecode /Length " + jpg.length + " >>", jpg);
        }
        // With n pages the highest object number is 2 + 3n, for example 8 for two pages; an empty
        // list still yields a valid catalog and an empty page tree.
        w.trailer(2 + n * 3);
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        BufferedImage rgb = img;
        // Images of other types are drawn onto a new RGB image so the data matches the DeviceRGB
        // color space in the image dictionary; any alpha is lost, and transparent pixels end up
        // over the new image's black pixels.
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(img, 0, 0, null);
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(ios);
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
            writer.write(null, new IIOImage(rgb, null, null), p);
        } finally {
            // The writer is disposed even when encoding fails, and only after the memory stream
            // has been closed.
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** Tracks byte offsets so the xref table can be emitted at the end. */
    private static final class Writer {
        private final OutputStream out;
        private long pos;
        private final List<Long> offsets = new ArrayList<>();

        Writer(OutputStream out) { this.out = out; }

        /**
         * Encoded as ISO-8859-1 so each character becomes exactly one byte and pos stays equal to
         * the bytes written.
         */
        void header() throws IOException { raw("%PDF-1.4\n%âãÏÓ\n".getBytes(StandardCharsets.ISO_8859_1)); }

        void obj(int id, String dict) throws IOException {
            mark(id); ascii(id + " 0 obj\n" + dict + "\nendobj\n");
        }

        void stream(int id, String dict, byte[] data) throws IOException {
            mark(id); ascii(id + " 0 obj\n" + dict + "\nstream\n");
            raw(data); ascii("\nendstream\nendobj\n");
        }

        void trailer(int count) throws IOException {
            // startxref must point at the byte where the xref keyword begins, which is the current
            // position before it is written.
            long xref = pos;
            StringBuilder sb = new StringBuilder("xref\n0 " + (count + 1) + "\n");
            sb.append("0000000000 65535 f \n");
            // Each entry is the 10-digit byte offset recorded by mark, in object-number order
            // starting from 1; entry 0 is the fixed free-list head written just above.
            for (int i = 1; i <= count; i++) sb.append(String.format("%010d 00000 n \n", offsets.get(i)));
            sb.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R >>\n");
            sb.append("startxref\n").append(xref).append("\n%%EOF\n");
            ascii(sb.toString());
            out.flush();
        }

        /**
         * The list is padded with zeros so it can be indexed by object number even if objects are
         * marked out of order.
         */
        private void mark(int id) { while (offsets.size() <= id) offsets.add(0L); offsets.set(id, pos); }

        private void ascii(String s) throws IOException { raw(s.getBytes(StandardCharsets.US_ASCII)); }

        /**
         * Every write passes through here, which is what keeps pos in step with the byte offsets
         * recorded for the xref table.
         */
        private void raw(byte[] b) throws IOException { out.write(b); pos += b.length; }
    }
}
