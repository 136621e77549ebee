/*
 * Declares the asynchronous steps of a jar update: fetch a file and verify its checksum, then
 * install it over a target.
 */
package eu.m724.jarupdater.download;

import java.io.File;
import java.util.concurrent.CompletableFuture;

public interface Downloader {
	/**
	 * Downloads the file and checks its SHA-256 against the expected hex checksum.
	 */
	CompletableFuture<File> downloadAndVerify(String downloadUrl, String expectedChecksum);

	/**
	 * Moves the downloaded file over the target.
	 */
	CompletableFuture<Void> install(File jarFile, File targetLocation);
}
