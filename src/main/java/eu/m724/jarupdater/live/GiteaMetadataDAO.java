/*
 * Fetches update metadata over HTTP from raw files under data/ on one branch of a repository. It
 * reads a channel list and per-version JSON that Gson turns into Version. Each request builds its
 * own HttpClient and returns a future, and any status other than 200 makes that future fail with
 * an IOException wrapped in CompletionException.
 */
package eu.m724.jarupdater.live;

import com.google.gson.Gson;

import eu.m724.jarupdater.object.Version;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

public class GiteaMetadataDAO implements MetadataDAO {
	private final String url, branch;

	public GiteaMetadataDAO(String url, String branch) {
		this.url = url;
		this.branch = branch;
	}

	@Override
	public CompletableFuture<List<String>> getChannels() {
		// channels.txt is read as one channel name per line, and lines() splits on \n, \r or \r\n.
		String url = getFileUrl("channels.txt");

		return makeRequest(url).thenApply(response -> {
			if (response.statusCode() != 200) {
				throw new CompletionException(new IOException("Server returned status code " + response.statusCode()));
			}

			return response.body().lines().collect(Collectors.toList());
		});
	}

	@Override
	public CompletableFuture<Version> getMetadata(String channel, String versionLabel) {
		// With Version.SPEC at 1, channel stable and label latest, this asks for
		// data/stable/latest/meta-v1.json.
		String url = getFileUrl(channel, versionLabel, "meta-v" + Version.SPEC + ".json");

		return makeRequest(url).thenApply(response -> {
			if (response.statusCode() != 200) {
				throw new CompletionException(new IOException("Server returned status code " + response.statusCode()));
			}

			return new Gson().fromJson(response.body(), Version.class);
		});
	}

	private CompletableFuture<HttpResponse<String>> makeRequest(String url) {
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.header("User-Agent", "ju/1") // TODO version?
				.build();

		// Redirects are followed except from HTTPS to HTTP, and the system's default proxy
		// selector applies.
		HttpClient httpClient = HttpClient.newBuilder()
				.followRedirects(HttpClient.Redirect.NORMAL)
				.proxy(ProxySelector.getDefault())
				.build();

		return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
	}

	private String getFileUrl(String... paths) {
		// For base U and branch B, the paths (a, b) give U/raw/branch/B/data/a/b, and no slash is
		// added or trimmed at the join with url.
		return url + "/raw/branch/" + branch + "/data/" + String.join("/", paths);
	}
}
