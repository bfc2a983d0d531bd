/*
 * Makes an invoice with SRI enabled, renders its RIDE PDF and reads the access key back from a
 * Code 128 barcode in the page image. firstPage cuts the embedded JPEG out of the raw PDF bytes.
 * The test crops the page's upper right third, binarizes it and decodes it with ZXing, then
 * compares the result with the invoice's stored 49-digit key.
 */
package com.velribex.desktop.ride;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.service.AppServices;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class RideServiceTest {

    @TempDir Path dir;

    /** The first page image of a PDF written by ImagePdf (a JPEG stream). */
    static BufferedImage firstPage(File pdf) throws Exception {
        byte[] b = Files.readAllBytes(pdf.toPath());
        int start = -1, end = -1;
        // Bytes are masked with 0xFF because Java bytes are signed. start takes the first FF D8
        // (JPEG start) marker. end moves to each FF D9 (JPEG end) marker after it, so the image
        // runs from the first start to the last end. With no start marker, start stays -1 and
        // copyOfRange throws.
        for (int i = 0; i + 1 < b.length; i++) {
            if (start < 0 && (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xFF) == 0xD8) start = i;
            if (start >= 0 && (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xFF) == 0xD9) end = i + 2;
        }
        return ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(b, start, end)));
    }

    @Test
    void invoiceRideCarriesTheAccessKeyAsABarcode() throws Exception {
        AppServices app = TestApp.open(dir);
        TestApp.enableSri(app);
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity inv = TestApp.sell(app, p, 2, "01", TestApp.customer(null)).invoice;
        // The key must be exactly 49 digits before it is looked for on the page.
        assertTrue(inv.sriAccessKey.matches("\\d{49}"));

        File pdf = new RideService(app, dir.toFile()).invoicePdf(inv.id);
        assertTrue(pdf.getName().startsWith("Factura-"));
        BufferedImage page = firstPage(pdf);
        int w = page.getWidth(), h = page.getHeight();
        // The key sits in the upper right block of the page.
        BufferedImage block = page.getSubimage(w / 2, 0, w / 2, h / 3);
        // getRGB fills one packed ARGB int per pixel, row by row, with a row stride equal to the
        // block width. RGBLuminanceSource needs exactly that layout.
        int[] px = block.getRGB(0, 0, block.getWidth(), block.getHeight(), null, 0, block.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(block.getWidth(), block.getHeight(), px)));
        // TRY_HARDER makes ZXing search the whole block more thoroughly. The format hint limits it
        // to Code 128.
        String read = new Code128Reader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE,
                DecodeHintType.POSSIBLE_FORMATS, java.util.List.of(BarcodeFormat.CODE_128))).getText();
        assertEquals(inv.sriAccessKey, read);
    }
}
