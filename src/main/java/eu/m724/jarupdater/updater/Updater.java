package eu.m724.jarupdater.updater;

import eu.m724.jarupdater.download.Downloader;
import eu.m724.jarupdater.environment.Environment;
import eu.m724.jarupdater.live.MetadataFacade;
import eu.m724.jarupdater.object.Version;
import eu.m724.jarupdater.verify.VerificationException;
import eu.m724.jarupdater.verify.Verifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs the update flow: check metadata, download the latest build, then check its signature and
 * install it over the running jar.
 */
public class Updater {
	protected Environment environment;

	protected MetadataFacade metadataProvider;
	protected Downloader downloader;
	protected Verifier verifier;

	/**
	 * Set only by downloadLatestVersion; installLatestVersion refuses to run while it is null.
	 */
	protected CompletableFuture<File> downloaded;

	public Updater(Environment environment, MetadataFacade metadataProvider, Downloader downloader, Verifier verifier) {
		this.environment = environment;
		this.metadataProvider = metadataProvider;
		this.downloader = downloader;
		this.verifier = verifier;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * Get channel list
	 *
	 * @return a future containing a list of channels or possibly {@link IOException}
	 */
	public CompletableFuture<List<String>> getChannels() {
		return metadataProvider.getChannels();
	}

	/**
	 * Get latest version in the "latest" link, if it is newer than the current one.
	 *
	 * @return a future containing the latest {@link Version} (null if not newer) or possibly {@link IOException}
	 */
	public CompletableFuture<Version> getLatestVersion() {
		CompletableFuture<Version> currentVersionFuture = metadataProvider.getCurrentVersionMetadata();
		// Both requests start before any waiting, so they run in parallel.
		CompletableFuture<Version> latestVersionFuture = metadataProvider.getLatestVersionMetadata();

		return CompletableFuture.allOf(currentVersionFuture, latestVersionFuture).thenApply((v) -> {
			Version currentVersion = currentVersionFuture.join();
			Version latestVersion = latestVersionFuture.join();

			// Gson returns null for an empty body, which is reported here as an I/O failure.
			if (currentVersion == null || latestVersion == null) {
				throw new CompletionException(new IOException());
			} else {
				// Equal ids count as no update and give null, as does an older latest.
				return latestVersion.getId() > currentVersion.getId() ? latestVersion : null;
			}
		});
	}

	/**
	 * Get current version defined by {@link Environment#getRunningVersion()}
	 *
	 * @return a future containing the current {@link Version} or possibly {@link IOException}
	 */
	public CompletableFuture<Version> getCurrentVersion() {
		return metadataProvider.getCurrentVersionMetadata();
	}

	public CompletableFuture<File> downloadLatestVersion() {
		CompletableFuture<Version> latestVersionFuture = metadataProvider.getLatestVersionMetadata();

		// Replaces any earlier download future; install uses whichever download was started last.
		downloaded = latestVersionFuture.thenApply(latestVersion -> {
			String url = latestVersion.getFileUrl();
			String hash = latestVersion.getSha256();

			// Waits on the download inside this stage; its failure completes the returned future
			// exceptionally.
			return downloader.downloadAndVerify(url, hash).join();
		});

		return downloaded;
	}

	/**
	 * Verifies and installs the downloaded latest file,
	 * overwriting currently running file.
	 *
	 * @return a future that completes when the file has been installed,
	 * <b>restart required</b>
	 * @throws NoSuchFileException if the latest version hasn't been downloaded yet
	 */
	public CompletableFuture<Void> installLatestVersion() throws NoSuchFileException {
		if (downloaded == null) {
			throw new NoSuchFileException("Download it first"); // FIXME what if restart was performed without installation?
		}

		return downloaded.thenCompose(file -> {
			try {
				// The signature check runs right before install, so a file failing it never
				// overwrites the running jar.
				verifier.verify(file.getAbsolutePath());
			} catch (VerificationException e) {
				throw new CompletionException(e);
			}

			return downloader.install(file, environment.getRunningJarFilePath().toFile());
		});
	}

}
