// Stand-in for the update server: serves signed jars and their release metadata in the layout GiteaMetadataDAO reads.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class UpdateServer {
    private static final char[] PASSWORD = "standin".toCharArray();

    /** Arguments: port, channel, then label=jar pairs, oldest first. */
    public static void main(String[] args) throws Exception {
        var server = start(Files.createTempDirectory("updates"), Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort() + "/<any base path>");
    }

    /**
     * Signs each jar with the stubs keystore into dir/files/, writes dir/data/channels.txt and each
     * dir/data/channel/label/meta-v1.json (the last also as latest), then serves dir: a path holding
     * /raw/branch/master/ is read from below it, any other path from dir itself.
     */
    public static HttpServer start(Path dir, int port, String channel, String... pairs) throws Exception {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        var base = "http://127.0.0.1:" + server.getAddress().getPort();
        var keyStore = KeyStore.getInstance("PKCS12");
        try (var in = UpdateServer.class.getResourceAsStream("/updates.p12")) {
            keyStore.load(in, PASSWORD);
        }
        var certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keyStore.getCertificateChain("updates")));
        var signer = new JarSigner.Builder((PrivateKey) keyStore.getKey("updates", PASSWORD), certPath).build();
        Files.createDirectories(dir.resolve("files"));
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("data/channels.txt"), channel + "\n");
        for (int i = 0; i < pairs.length; i++) {
            var label = pairs[i].substring(0, pairs[i].indexOf('='));
            var jar = Path.of(pairs[i].substring(label.length() + 1));
            var signed = dir.resolve("files/" + label + ".jar");
            try (var zip = new ZipFile(jar.toFile()); var out = Files.newOutputStream(signed)) {
                signer.sign(zip, out);
            }
            var metadata = new LinkedHashMap<String, Object>();
            metadata.put("id", i + 1);
            metadata.put("timestamp", Files.getLastModifiedTime(jar).toInstant().getEpochSecond());
            metadata.put("label", label);
            metadata.put("file", base + "/files/" + label + ".jar");
            metadata.put("changelog", base + "/changelog/" + label);
            metadata.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(signed))));
            for (var name : i == pairs.length - 1 ? List.of(label, "latest") : List.of(label)) {
                var file = dir.resolve("data/" + channel + "/" + name + "/meta-v1.json");
                Files.createDirectories(file.getParent());
                Files.writeString(file, new Gson().toJson(metadata));
            }
        }
        server.createContext("/", exchange -> {
            var path = exchange.getRequestURI().getPath();
            int raw = path.indexOf("/raw/branch/master/");
            // Whatever precedes /raw/branch/master/ is ignored, so every owner and repository path
            // reads the same files, unlike Gitea, which resolves the owner and repository named in
            // the path.
            var file = dir.resolve(raw >= 0 ? path.substring(raw + 19) : path.substring(1)).normalize();
            var body = file.startsWith(dir) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
