/*
 * Binds the Win32 spooler calls through JNA. A raw print job runs OpenPrinterW, StartDocPrinterW,
 * StartPagePrinter, WritePrinter, EndPagePrinter, EndDocPrinter and ClosePrinter on one handle.
 */
package com.velribex.desktop.pos;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Minimal JNA binding to the winspool.drv calls needed to push raw bytes
 * to a printer queue.
 */
interface WinSpool extends Library {
    /**
     * The library loads when the interface is first used, so it needs winspool.drv to be present.
     */
    WinSpool INSTANCE = Native.load("winspool.drv", WinSpool.class);

    /**
     * The field order must match the native DOC_INFO_1 layout.
     */
    @Structure.FieldOrder({"pDocName", "pOutputFile", "pDatatype"})
    class DocInfo1 extends Structure {
        public WString pDocName;
        public WString pOutputFile;
        public WString pDatatype;
    }

    boolean OpenPrinterW(WString pPrinterName, PointerByReference phPrinter, Pointer pDefault);

    int StartDocPrinterW(Pointer hPrinter, int level, DocInfo1 pDocInfo);

    boolean StartPagePrinter(Pointer hPrinter);

    boolean WritePrinter(Pointer hPrinter, byte[] pBuf, int cbBuf, IntByReference pcWritten);

    boolean EndPagePrinter(Pointer hPrinter);

    boolean EndDocPrinter(Pointer hPrinter);

    boolean ClosePrinter(Pointer hPrinter);
}
