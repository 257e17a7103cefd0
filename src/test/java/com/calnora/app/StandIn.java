package com.calnora.app;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts stubs/server/standin.py (127.0.0.1:443) unless something already listens there. */
final class StandIn {
    private static Process process;

    static synchronized void ensureRunning() throws Exception {
        if (listening()) return;
        process = new ProcessBuilder("python3", System.getProperty("standin.script", "stubs/server/standin.py"),
                "--dir", System.getProperty("standin.dir", "stubs/server/certs"))
                .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
        // The hook destroys only a process started here, when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 100 times at 100 ms intervals, roughly 10 s, plus each probe's own timeout.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("stand-in did not start, see target/standin.log");
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // Each probe waits at most 200 ms; any failure to connect counts as not listening.
            s.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
