/*
 * Pins SSH host keys on first use in a properties file keyed by host and port, and compares every
 * later key with its pin. verifyOrPin reads the whole file each time and returns at once for a
 * known key. Otherwise it adds the pin and writes the full set through a temporary file and an
 * atomic move.
 */
package com.renronor.installer.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

/**
 * Trust on first use for SSH host keys. Pins are kept per host and port in a file under the
 * installer's folder in the user's home; the system property renronor.installer.dir moves it.
 */
public final class HostTrustStore {
    public enum Verdict { NEW_PIN_SAVED, PIN_MATCH, KEY_CHANGED }

    private final Path file;

    public HostTrustStore() {
        file = installerDirectory().resolve("ssh-host-pins.properties");
    }

    static Path installerDirectory() {
        return Paths.get(System.getProperty("renronor.installer.dir",
                Paths.get(System.getProperty("user.home"), ".renronor-installer").toString()));
    }

    /** The first key seen for host:port is saved; later keys must equal it. */
    public Verdict verifyOrPin(String host, int port, String fingerprint) throws IOException {
        // The class lock serialises callers in this JVM only; other processes are not excluded.
        synchronized (HostTrustStore.class) {
            if (Files.isSymbolicLink(file)) throw new IOException("HOST_PIN_FILE_LINKED");
            Properties pins = new Properties();
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                try (InputStream in = Files.newInputStream(file)) { pins.load(in); }
            }
            // Host names are lowercased but fingerprints are compared exactly, so Example.COM and
            // example.com on port 22 share the key example.com:22.
            String key = host.toLowerCase(Locale.ROOT) + ":" + port;
            String pinned = pins.getProperty(key);
            // A changed key is only reported; this method never replaces a stored pin.
            if (pinned != null) return pinned.equals(fingerprint) ? Verdict.PIN_MATCH : Verdict.KEY_CHANGED;
            pins.setProperty(key, fingerprint);
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), ".pins-", ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(temp)) { pins.store(out, "SSH host key pins"); }
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(temp); }
            return Verdict.NEW_PIN_SAVED;
        }
    }
}
