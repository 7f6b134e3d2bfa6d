/*
 * Stand-in for the metrics service that EventsPublisherWorker uploads to (not part of the
 * library). A JDK-only HTTPS receiver for POST /v3/sdk/metric-events and /v3/sdk/crash-events:
 * it reads the multipart body (iv, encryptedSessionKey, encryptedData, clientId, a line each),
 * unwraps the AES key with the payload private key of receiver.p12 (alias "payload"), decrypts
 * the events, appends them to the output file and answers 200.
 *
 *   java stubs/metrics-service/MetricsReceiver.java OUTPUT_FILE [PORT [KEYSTORE]]
 *
 * PORT defaults to 443, the port of the worker's URL; KEYSTORE to receiver.p12 beside this file,
 * run from the project's root. The TLS certificate (alias "tls") is for
 * api.example; truststore.p12 beside this file trusts it. Store password: changeit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MetricsReceiver {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path output = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args.length > 2 ? args[2] : "stubs/metrics-service/receiver.p12")) {
            store.load(in, PASSWORD);
        }
        PrivateKey payloadKey = (PrivateKey) store.getKey("payload", PASSWORD);
        KeyStore tlsStore = KeyStore.getInstance("PKCS12");
        tlsStore.load(null, null);
        tlsStore.setKeyEntry("tls", store.getKey("tls", PASSWORD), PASSWORD, store.getCertificateChain("tls"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tlsStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v3/sdk/", exchange -> handle(exchange, payloadKey, output));
        server.start();
        System.out.println("metrics receiver listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, PrivateKey payloadKey, Path output) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        if (!"POST".equals(exchange.getRequestMethod())
                || !(path.equals("/v3/sdk/metric-events") || path.equals("/v3/sdk/crash-events"))) {
            status = 404;
        } else {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String events = decrypt(filePart(body), payloadKey);
                String record = "== " + path + "\n" + events + (events.endsWith("\n") ? "" : "\n");
                synchronized (MetricsReceiver.class) {
                    Files.writeString(output, record, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                status = 200;
            } catch (Exception e) {
                System.err.println("rejected " + path + ": " + e);
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The content of the multipart body's one part: after the blank line, before the closing boundary. */
    private static String filePart(String body) {
        int start = body.indexOf("\r\n\r\n");
        int end = body.lastIndexOf("\r\n--");
        if (start < 0 || end < start) throw new IllegalArgumentException("not a multipart body");
        return body.substring(start + 4, end);
    }

    private static String decrypt(String part, PrivateKey payloadKey) throws Exception {
        String[] lines = part.split("\n");
        Base64.Decoder base64 = Base64.getDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, payloadKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] sessionKey = rsa.doFinal(base64.decode(lines[1]));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, base64.decode(lines[0])));
        return new String(aes.doFinal(base64.decode(lines[2])), StandardCharsets.UTF_8);
    }
}
