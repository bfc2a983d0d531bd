/*
 * Sends a ready byte buffer to a printer chosen by its Windows name, with no rendering. send picks
 * the path: the spooler methods go through the Windows print spooler API over JNA, which opens the
 * printer, starts a document with the method's datatype, writes one page and then closes
 * everything in reverse order. JAVA goes through a javax.print job with an autosensed byte flavor.
 * Any failure on either path comes out as a PrintException carrying a Spanish message for the
 * cashier.
 */
package com.velribex.desktop.pos;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

/**
 * Manda bytes crudos a la impresora. Tres caminos:
 *
 *  - {@link Method#SPOOLER_RAW}: la cola de Windows con datatype RAW.
 *  - {@link Method#SPOOLER_XPS_PASS}: lo mismo a través de la cola, pero con
 *    datatype XPS_PASS.
 *  - {@link Method#JAVA}: javax.print estándar.
 */
public final class RawPrinter {

    /** Cómo se le manda el ticket a la impresora. */
    public enum Method {
        /**
         * Driver de Windows en modo gráfico ({@link DriverPrinter}), para
         * impresoras que solo tienen driver clásico.
         */
        DRIVER("Driver de Windows – modo gráfico (cualquier impresora)", null),
        SPOOLER_RAW("Windows – RAW (recomendado)", "RAW"),
        SPOOLER_XPS_PASS("Windows – XPS_PASS (drivers nuevos)", "XPS_PASS"),
        JAVA("Java estándar", null);

        public final String label;
        /**
         * Spooler datatype string. It is null for DRIVER and JAVA, and neither reaches
         * sendWithSpooler, because send either remaps or diverts them first.
         */
        final String datatype;

        Method(String label, String datatype) {
            this.label = label;
            this.datatype = datatype;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private RawPrinter() {
    }

    /** Impresoras instaladas en Windows. */
    public static List<String> installed() {
        List<String> names = new ArrayList<>();
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            names.add(s.getName());
        }
        return names;
    }

    public static String defaultPrinter() {
        PrintService s = PrintServiceLookup.lookupDefaultPrintService();
        // Returns null when the system reports no default printer, so callers must check the
        // result before using the name.
        return s == null ? null : s.getName();
    }

    /** Manda {@code data} a la impresora indicada por su nombre en Windows. */
    public static void send(String printerName, byte[] data, String jobName, Method method)
            throws PrintException {
        // El driver gráfico no sabe transmitir comandos crudos: esos envíos
        // van por la cola en RAW.
        if (method == Method.DRIVER) {
            // After this remap, method is never DRIVER, so method.datatype on the spooler path is
            // always either RAW or XPS_PASS, never null.
            method = Method.SPOOLER_RAW;
        }
        if (method == Method.JAVA) {
            sendWithJava(printerName, data, jobName);
        } else {
            sendWithSpooler(printerName, data, jobName, method.datatype);
        }
    }

    private static void sendWithSpooler(String printerName, byte[] data, String jobName,
                                        String datatype) throws PrintException {
        WinSpool ws;
        // The catch takes Throwable so that linkage errors, which are not Exceptions, also reach
        // the caller as a PrintException.
        try {
            ws = WinSpool.INSTANCE;
        } catch (Throwable t) {
            throw new PrintException("No se pudo usar la cola de Windows: " + t.getMessage());
        }

        PointerByReference ref = new PointerByReference();
        // Native.getLastError gives the Windows error code of the call that failed, which is why
        // it is read right after that call.
        if (!ws.OpenPrinterW(new WString(printerName), ref, null)) {
            throw new PrintException("Windows no abrió la impresora (error "
                    + Native.getLastError() + ").");
        }
        // From here this method owns the handle. The outer finally closes it on every path, after
        // the inner finally has ended the document.
        Pointer h = ref.getValue();
        try {
            WinSpool.DocInfo1 doc = new WinSpool.DocInfo1();
            doc.pDocName = new WString(jobName);
            doc.pOutputFile = null;
            doc.pDatatype = new WString(datatype);

            // Level 1 matches the DocInfo1 structure. A zero return means the document was not
            // started, and the message names the datatype so the cashier can pick another method.
            if (ws.StartDocPrinterW(h, 1, doc) == 0) {
                throw new PrintException("La impresora no aceptó datos " + datatype
                        + " (error " + Native.getLastError()
                        + "). Prueba otro método de envío.");
            }
            try {
                if (!ws.StartPagePrinter(h)) {
                    throw new PrintException("No se pudo iniciar la página (error "
                            + Native.getLastError() + ").");
                }
                IntByReference written = new IntByReference();
                boolean ok = ws.WritePrinter(h, data, data.length, written);
                // The page is ended before the result is checked, so it is closed even when the
                // write failed or fell short.
                ws.EndPagePrinter(h);
                // A short write also fails. For example, with a 120-byte buffer of which 80 were
                // written, the message reads 80 of 120 bytes.
                if (!ok || written.getValue() != data.length) {
                    throw new PrintException("Solo se enviaron " + written.getValue()
                            + " de " + data.length + " bytes (error "
                            + Native.getLastError() + ").");
                }
            } finally {
                ws.EndDocPrinter(h);
            }
        } finally {
            ws.ClosePrinter(h);
        }
    }

    private static void sendWithJava(String printerName, byte[] data, String jobName)
            throws PrintException {
        PrintService target = null;
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (s.getName().equals(printerName)) {
                target = s;
                break;
            }
        }
        if (target == null) {
            throw new PrintException("No encuentro la impresora \"" + printerName + "\".");
        }
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        // Support is checked before the job is created, so a printer that does not accept the
        // flavor gives a clear message instead of a failure from job.print.
        if (!target.isDocFlavorSupported(flavor)) {
            throw new PrintException("La impresora \"" + printerName + "\" no acepta datos RAW.");
        }
        HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(new JobName(jobName, null));
        DocPrintJob job = target.createPrintJob();
        Doc doc = new SimpleDoc(data, flavor, null);
        job.print(doc, attrs);
    }
}
