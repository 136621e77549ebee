/*
 * Builds and drives a jar updater for a Bukkit plugin. The static build method wires together a
 * plugin environment, a metadata source, a downloader that names temp files after the plugin, and
 * a signature verifier loaded with the given public key. Installation chains onto the inherited
 * download future, can check the jar's signature, and then moves the jar over the running one, so
 * a download must exist first.
 */
package eu.m724.giants.updater;

import eu.m724.jarupdater.download.Downloader;
import eu.m724.jarupdater.download.SimpleDownloader;
import eu.m724.jarupdater.environment.Environment;
import eu.m724.jarupdater.live.GiteaMetadataDAO;
import eu.m724.jarupdater.live.MetadataDAO;
import eu.m724.jarupdater.live.MetadataFacade;
import eu.m724.jarupdater.updater.Updater;
import eu.m724.jarupdater.verify.SignatureVerifier;
import eu.m724.jarupdater.verify.VerificationException;
import eu.m724.jarupdater.verify.Verifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.plugin.Plugin;

public class PluginUpdater extends Updater {
    private final Plugin plugin;
    /**
     * Set by UpdateCommand once an install completes, and read there to warn that a restart is
     * still needed; nothing here resets it.
     */
    boolean updatePending = false;

    private PluginUpdater(Environment environment, MetadataFacade metadataProvider, Downloader downloader, Verifier verifier, Plugin plugin) {
        super(environment, metadataProvider, downloader, verifier);
        this.plugin = plugin;
    }

    public static PluginUpdater build(Plugin plugin, File currentJarFile, String channel, InputStream publicKeyStream) throws IOException {
        PluginEnvironment localEnvironment = new PluginEnvironment(plugin, channel, currentJarFile.toPath());
        // The metadata location can be overridden with the giants.updater.url system property; the
        // second argument is the branch that is read.
        MetadataDAO metadataDAO = new GiteaMetadataDAO(System.getProperty("giants.updater.url", "https://git.example/maintainer/giants-metadata"), "master");
        MetadataFacade metadataFacade = new MetadataFacade(localEnvironment, metadataDAO);
        Downloader downloader = new SimpleDownloader("giants");
        SignatureVerifier verifier = new SignatureVerifier();
        // The key is loaded before the updater exists, so any exception thrown while loading
        // escapes build and no updater is returned.
        verifier.loadPublicKey(publicKeyStream);
        return new PluginUpdater(localEnvironment, metadataFacade, downloader, verifier, plugin);
    }

    public void verifyJar(String filePath) throws VerificationException {
        verifier.verify(filePath);
    }

    public void initNotifier() {
        // The consumer ignores the version it is given; the notifier itself does the logging and
        // player messages.
        UpdateNotifier notifier = new UpdateNotifier(plugin, this, version -> { });
        notifier.register();
    }

    @Override
    public CompletableFuture<Void> installLatestVersion() throws NoSuchFileException {
        // The inherited entry point always verifies the signature before installing.
        return installLatestVersion(true);
    }

    public CompletableFuture<Void> installLatestVersion(boolean verify) throws NoSuchFileException {
        // If no download has been started, callers get NoSuchFileException at once, and
        // UpdateCommand turns it into a hint to download first.
        if (downloaded == null) throw new NoSuchFileException("Download it first");
        return downloaded.thenCompose(file -> {
            if (verify) {
                try {
                    verifyJar(file.getAbsolutePath());
                } catch (VerificationException e) {
                    // Wrapping lets a bad signature complete the returned future exceptionally
                    // instead of escaping the lambda as a checked exception.
                    throw new CompletionException(e);
                }
            }
            return downloader.install(file, environment.getRunningJarFilePath().toFile());
        });
    }
}
