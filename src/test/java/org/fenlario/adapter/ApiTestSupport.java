/*
 * Boots the full application once per distinct test configuration, on a random port with HTTPS,
 * using the key store under target/test-tls. It calls the application as a client that trusts only
 * the root CA stored beside that key store. Every request goes through send(), which builds a
 * fresh client from that CA file, so subclasses only supply request builders.
 */
package org.fenlario.adapter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Starts the whole adapter on a random HTTPS port, with its TLS files under target/test-tls, and
 * talks to it as a client that trusts the adapter's root CA.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"server.ssl.key-store=target/test-tls/server-keystore.p12",
                "spring.datasource.hikari.maximum-pool-size=4"})
public abstract class ApiTestSupport {

    // Spring fills this in after the server is bound, so uri() works only once the context has
    // started.
    @LocalServerPort
    protected int port;

    protected URI uri(String path) {
        return URI.create("https://127.0.0.1:" + port + path);
    }

    // Builds a client that trusts only this CA, without the JDK's default trust store; load(null,
    // null) creates the empty store that setCertificateEntry needs.
    protected static HttpClient clientTrusting(String caPem) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(caPem.getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        context.init(null, factory.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(context).build();
    }

    protected HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Rereads the CA file and builds a new client on every call, so the file must exist before
        // the first request.
        HttpClient client = clientTrusting(Files.readString(Path.of("target/test-tls/root-ca.crt")));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // The builder's default method is GET, so this sends a GET carrying only the given Accept
    // header.
    protected HttpResponse<String> get(String path, String accept) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Accept", accept));
    }
}
