/*
 * Downloads an update jar over HTTP into a temp file, checks its SHA-256 against an expected hex
 * checksum, and later moves the file over a target location. downloadAndVerify completes with the
 * file only when the digest matches; IO, algorithm and mismatch failures complete the future
 * exceptionally. install performs the move asynchronously and replaces any file already at the
 * target.
 */
package eu.m724.jarupdater.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class SimpleDownloader implements Downloader {
    /**
     * Used as the prefix of the temp file name.
     */
    private String branding;

    public SimpleDownloader(String branding) {
        this.branding = branding;
    }

    @Override
    public CompletableFuture<File> downloadAndVerify(String downloadUrl, String expectedChecksum) {
        // A new client is built for each download; it follows redirects except from HTTPS to HTTP
        // and uses the system default proxy.
        HttpClient httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .proxy(ProxySelector.getDefault())
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(downloadUrl))
                .header("User-Agent", "ju/1")
                .build();

        CompletableFuture<HttpResponse<InputStream>> future
                = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());

        return future.thenApply(response -> {
            try (InputStream inputStream = response.body()) {
                File outputFile = Files.createTempFile(branding, null).toFile();

                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    // The whole body is read into memory, so the same bytes are both hashed and
                    // written.
                    byte[] bytes = inputStream.readAllBytes();
                    digest.update(bytes);
                    out.write(bytes);
                }

                byte[] actualChecksum = digest.digest();
                byte[] expectedChecksumBytes = hexStringToByteArray(expectedChecksum);

                // A mismatch is signalled as SignatureException so it shares the wrapping path
                // with the IO errors below.
                if (! Arrays.equals(actualChecksum, expectedChecksumBytes)) {
                    throw new SignatureException();
                }

                return outputFile;
            } catch (IOException | NoSuchAlgorithmException | SignatureException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> install(File jarFile, File targetLocation) {
        // runAsync without an executor runs the move on the common fork-join pool.
        return CompletableFuture.runAsync(() -> {
            try {
                Files.move(jarFile.toPath(), targetLocation.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Each pair of hex digits becomes one byte, high nibble first: "ab" gives (10 << 4) + 11 =
     * 171, stored as byte -85. An odd-length string throws when its last character has no partner.
     */
    private static byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
