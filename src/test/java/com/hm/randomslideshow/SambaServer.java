/*
 * Starts a Samba server process for the SMB tests on a free loopback port, over a new temporary
 * folder. The constructor writes smb.conf, adds USER with smbpasswd, starts smbd and returns only
 * once the port accepts a TCP connection, so callers can use share and port at once. close() stops
 * smbd and waits for it to exit.
 */
package com.hm.randomslideshow;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's Samba, run in the foreground on loopback for the SMB tests: the share "pics" over a
 * folder of its own, open to the guest and to the user daemon, whose password lives in the
 * server's own private folder.
 */
final class SambaServer implements AutoCloseable {
    /**
     * The one account added to Samba; tests log in with it and PASSWORD, or go anonymous.
     */
    static final String USER = "daemon";
    static final String PASSWORD = "secret1";

    final File share;
    final int port;
    private final Process process;

    SambaServer() throws Exception {
        File dir = Files.createTempDirectory("samba").toFile();
        // The false argument grants read and search on the folder to all users, not only its
        // owner.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        share = new File(dir, "share");
        File state = new File(dir, "state");
        share.mkdirs();
        state.mkdirs();
        // Port 0 lets the OS pick a free port; the socket is closed again here so that smbd can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = new File(dir, "smb.conf");
        // Binds only loopback with no NetBIOS; with Bad User, a login under an unknown name
        // becomes guest, but a known name with a wrong password is refused.
        String[] global = {"smb ports = " + port, "interfaces = lo", "bind interfaces only = yes",
                "disable netbios = yes", "server role = standalone server", "map to guest = Bad User",
                "log file = " + state + "/log"};
        StringBuilder text = new StringBuilder("[global]\n");
        for (String line : global) text.append(line).append('\n');
        // Points all of Samba's private, state, cache, lock and pid folders at state, so the user
        // database and pid file stay in the temporary folder.
        for (String folder : new String[]{"private dir", "state directory", "cache directory", "lock directory", "pid directory"}) {
            text.append(folder).append(" = ").append(state).append('\n');
        }
        // The only share, "pics", read-only and open to guests.
        text.append("[pics]\npath = ").append(share).append("\nguest ok = yes\nread only = yes\n");
        Files.write(conf.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        // With -s, smbpasswd reads the new password twice from standard input instead of a
        // terminal; its output goes to a file in state.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER)
                .redirectErrorStream(true).redirectOutput(new File(state, "smbpasswd.out")).start();
        // Closing the stream ends smbpasswd's input after both lines.
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (passwd.waitFor() != 0) throw new IOException("smbpasswd failed");

        // a session of its own: smbd signals its whole process group when it stops
        process = new ProcessBuilder("setsid", "smbd", "-F", "--no-process-group", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(state, "smbd.out")).start();
        // Polls every 100 ms for up to 20 seconds, and stops early with an error if smbd has
        // already exited.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A successful connect shows smbd is listening; the probe socket is closed at once.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IOException("smbd did not start", e);
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Waiting for the exit means a later test class does not meet a smbd still holding the
        // port.
        process.destroy();
        process.waitFor();
    }
}
