package com.velribex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for a receipt printer with its cash drawer: a loopback listener (like a printer's
 * raw port 9100) that saves the bytes of each job to a folder as job-N.bin, with job-N.txt
 * beside it: the printable text, ESC/POS commands left out and each drawer pulse (ESC p)
 * written as [GAVETA]. CUPS reaches it through a raw queue (stubs/cups-printer.sh).
 */
public final class PrinterStub {

    private final ServerSocket socket;
    private final Path folder;
    private int jobs;

    public PrinterStub(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        // Numbering goes on after the jobs already in the folder.
        try (var old = Files.list(this.folder)) { jobs = (int) old.filter(f -> f.toString().endsWith(".bin")).count(); }
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "printer-stub");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() throws IOException { socket.close(); }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                in.transferTo(job);
                save(job.toByteArray());
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("printer stub: " + e.getMessage());
            }
        }
    }

    private synchronized void save(byte[] data) throws IOException {
        if (data.length == 0) return;
        jobs++;
        Files.write(folder.resolve("job-" + jobs + ".bin"), data);
        Files.writeString(folder.resolve("job-" + jobs + ".txt"), text(data), StandardCharsets.UTF_8);
        System.out.println("printer stub: job " + jobs + " (" + data.length + " bytes)");
    }

    /** Printable text of an ESC/POS stream; commands dropped, drawer pulses marked. */
    public static String text(byte[] d) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            int b = d[i] & 0xFF;
            if (b == 0x1B && i + 1 < d.length) {                 // ESC
                int c = d[++i] & 0xFF;
                if (c == 'p') { out.append("[GAVETA]\n"); i += 3; }
                else if (c == '@') continue;                      // reset
                else if (c == 'd' || c == 'J') { int n = d[++i] & 0xFF; out.append("\n".repeat(Math.min(n, 5))); }
                else i++;                                         // ESC x n
            } else if (b == 0x1D && i + 1 < d.length) {          // GS
                int c = d[++i] & 0xFF;
                i += c == 'V' ? ((i + 1 < d.length && (d[i + 1] & 0xFF) >= 65) ? 2 : 1) : 1;
                if (c == 'V') out.append("[CORTE]\n");
            } else if (b == '\n' || b >= 0x20) {
                out.append(b < 0x80 ? (char) b : '?');
            }
        }
        return out.toString();
    }
}
