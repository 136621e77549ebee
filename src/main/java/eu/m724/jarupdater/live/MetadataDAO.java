/*
 * Asynchronously fetches the release channels, and the version metadata for a given channel and
 * version label.
 */
package eu.m724.jarupdater.live;

import eu.m724.jarupdater.object.Version;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface MetadataDAO {
	CompletableFuture<List<String>> getChannels();

	CompletableFuture<Version> getMetadata(String channel, String versionLabel);
}
