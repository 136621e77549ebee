/*
 * Wraps a MetadataDAO and supplies the environment's channel and running version, so callers ask
 * only for the latest or current build. The channel list is fetched once and reused, while version
 * metadata is fetched again on every call.
 */
package eu.m724.jarupdater.live;

import eu.m724.jarupdater.environment.Environment;
import eu.m724.jarupdater.object.Version;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Provide ready-to-use metadata, using caching and assisting MetadataDAO implementations
 */
public class MetadataFacade {
	private final Environment environment;
	private final MetadataDAO metadataDao;

	/**
	 * Null until the first getChannels call; later calls return this same future, whether it has
	 * finished or not.
	 */
	private CompletableFuture<List<String>> channels = null;

	public MetadataFacade(Environment environment, MetadataDAO metadataDao) {
		this.environment = environment;
		this.metadataDao = metadataDao;
	}

	public CompletableFuture<List<String>> getChannels() {
		if (channels == null) {
			channels = metadataDao.getChannels();
		}

		return channels;
	}

	public CompletableFuture<Version> getLatestVersionMetadata() {
		// latest is a label on the channel, and the DAO resolves it like any other version label.
		return getVersionMetadata("latest", true);
	}

	public CompletableFuture<Version> getCurrentVersionMetadata() {
		return getVersionMetadata(environment.getRunningVersion());
	}

	public CompletableFuture<Version> getVersionMetadata(String version, boolean ignoreCache) {
		return metadataDao.getMetadata(environment.getChannel(), version);
	}

	public CompletableFuture<Version> getVersionMetadata(String version) {
		return getVersionMetadata(version, false);
	}
}
