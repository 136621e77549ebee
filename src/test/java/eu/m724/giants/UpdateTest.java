/*
 * Runs the plug-in's updater against a local update server. serve builds small jars and starts the
 * server with a release channel holding 2.0.9 and, optionally, 9.9.9. It then points the plug-in
 * at that server through a system property. Each test starts the plug-in with the updater on and
 * awaits the asynchronous messages, while stopUpdates shuts the server down after each test.
 */
package eu.m724.giants;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.UpdateServer;

class UpdateTest extends ServerTest {
    /**
     * Set by serve, which every test calls first. stopUpdates stops only the instance held here.
     */
    private HttpServer updates;

    /** Serves the plug-in's own version and, when newer is set, release 9.9.9 after it. */
    private void serve(boolean newer) throws Exception {
        var version = "2.0.9=" + jar("old");
        // Each release is passed as version=jar path. Port 0 lets the system choose a free port,
        // which is read back for the updater URL.
        updates = newer ? UpdateServer.start(dir.resolve("updates"), 0, "release", version, "9.9.9=" + jar("new"))
                : UpdateServer.start(dir.resolve("updates"), 0, "release", version);
        System.setProperty("giants.updater.url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/maintainer/giants-metadata");
    }

    /**
     * Builds a minimal unsigned jar with a manifest and one text entry named after it, so every
     * jar differs in content and hash.
     */
    private Path jar(String name) throws Exception {
        var jar = dir.resolve(name + ".jar");
        var manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (var out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new ZipEntry(name + ".txt"));
            out.write(name.getBytes());
        }
        return jar;
    }

    /**
     * Creates a fresh RSA key pair with keytool in a PKCS12 store, then signs the jar with it
     * through JarSigner.
     */
    private void signWithAnotherKey(Path jar, Path signed) throws Exception {
        var keyStore = dir.resolve("other.p12");
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "other", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "other1", "-dname", "CN=other").start().waitFor();
        // waitFor above ensures keytool has finished writing the store before it is opened here.
        var store = KeyStore.getInstance(keyStore.toFile(), "other1".toCharArray());
        var certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(store.getCertificateChain("other")));
        try (var zip = new ZipFile(jar.toFile()); var out = Files.newOutputStream(signed)) {
            new JarSigner.Builder((PrivateKey) store.getKey("other", "other1".toCharArray()), certPath).build().sign(zip, out);
        }
    }

    @AfterEach
    void stopUpdates() {
        updates.stop(0);
    }

    @Test
    void updateShowsTheNewerReleaseOrTheInstalledOne() throws Exception {
        serve(true);
        // Alex joins and is opped before loading, so the update command answers him as a player
        // with a clickable changelog.
        start("updater: true\n", "join Alex", "op Alex");
        run("giants update", "as Alex giants update");
        await("Giants 9.9.9 released ");
        await("Changelog: http://127.0.0.1:" + updates.getAddress().getPort() + "/changelog/9.9.9");
        await("[Alex] Click here to open changelog <http://127.0.0.1:");
        await("To download: /giants update download");
        // The first server is stopped here because serve is about to replace the field, and
        // stopUpdates would only reach the new one.
        updates.stop(0);

        serve(false);
        // Restarting reloads the plug-in against a server where 2.0.9 is the latest release.
        start("updater: true\n");
        run("giants update");
        await("No new updates");
        await("You're on Giants 2.0.9 released ");
    }

    @Test
    void downloadThenInstallReplacesTheRunningJar() throws Exception {
        serve(true);
        start("updater: true\n");
        run("giants update download");
        await("Download finished, install with /giants update install");
        run("giants update install");
        await("Installation completed, restart server to apply.");
        // The installed jar matches the served 9.9.9 jar byte for byte.
        assertArrayEquals(Files.readAllBytes(dir.resolve("updates/files/9.9.9.jar")), Files.readAllBytes(dir.resolve("plugins/Giants.jar")));
        // After an install, checking again asks for a restart instead of offering the update.
        assertTrue(run("giants update").contains("Server restart required"));
    }

    @Test
    void badDownloadsAreNotInstalled() throws Exception {
        serve(true);
        start("updater: true\n");
        // An install before any download is refused.
        assertTrue(run("giants update install").contains("First, download the update: /giants update download"));

        var served = dir.resolve("updates/files/9.9.9.jar");
        // The served 9.9.9 jar is replaced by one signed with a foreign key. Its hash no longer
        // matches the metadata, so the download fails.
        signWithAnotherKey(jar("other"), served);
        run("giants update download");
        await("Download failed. See console for details.");

        var latest = dir.resolve("updates/data/release/latest/meta-v1.json");
        var sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(served)));
        // Writing the new file's hash into the latest metadata lets the download pass, so the
        // install's signature check is what rejects it.
        Files.writeString(latest, Files.readString(latest).replaceAll("\"sha256\":\"\\w+\"", "\"sha256\":\"" + sha256 + "\""));
        run("giants update download");
        await("Download finished");
        run("giants update install");
        await("Install failed, see console for details. eu.m724.jarupdater.verify.VerificationException: Entry other.txt signed with unknown key");
        // The running jar stays empty, so the failed install left it untouched.
        assertTrue(Files.readAllBytes(dir.resolve("plugins/Giants.jar")).length == 0);

        // With the update server stopped, the check reports an error.
        updates.stop(0);
        run("giants update");
        await("Error checking for update. See console for details.");
        start("updater: false\n");
        assertTrue(run("giants update").contains("Updater is disabled"));
    }

    @Test
    void notifierTellsTheLogAndOps() throws Exception {
        serve(true);
        // Alex and Carl join before loading, but only Alex is op. Bob is opped while offline.
        start("updater: true\n", "join Alex", "op Alex", "join Carl", "op Bob");
        await("[INFO] [Giants] Giants are outdated. /giants update");
        await("[Alex] Giants are outdated. /giants update");
        // Bob is op and gets the notice when he joins. Dan is not op and never gets it.
        assertTrue(run("join Bob").contains("[Bob] Giants are outdated. /giants update"));
        assertFalse(run("join Dan").contains("[Dan] Giants are outdated. /giants update"));
        assertFalse(server.output.contains("[Carl] Giants are outdated. /giants update"));
    }
}
