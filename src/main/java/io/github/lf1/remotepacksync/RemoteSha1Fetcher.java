package io.github.lf1.remotepacksync;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HexFormat;

/** Downloads a published SHA-1, given as 40 hex digits in the first word of the body. */
public final class RemoteSha1Fetcher {
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public byte[] fetch(URI sha1Url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(sha1Url).timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("sha1Url answered HTTP status " + response.statusCode() + ".");
        }
        // The first word, so a file written by sha1sum ("<hex>  <file name>") works too.
        String firstWord = response.body().strip().split("\\s+", 2)[0];
        if (!firstWord.matches("[0-9a-fA-F]{40}")) {
            throw new IOException("sha1Url did not return a 40-digit hex SHA-1.");
        }
        return HexFormat.of().parseHex(firstWord);
    }
}
