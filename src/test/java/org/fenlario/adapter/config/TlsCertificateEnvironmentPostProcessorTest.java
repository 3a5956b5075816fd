/*
 * Runs the TLS environment post-processor on a mock environment that enables SSL and sets both an
 * image-transfer address and an HA virtual IP. It then opens the PKCS12 key store the processor
 * wrote and checks that both addresses are subject alternative names of the certificate under
 * alias "server".
 */
package org.fenlario.adapter.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.mock.env.MockEnvironment;

/**
 * The TLS init at start, with the packaged script, as the application runs it.
 */
class TlsCertificateEnvironmentPostProcessorTest {

    @Test
    void everyConfiguredAddressIsInTheCertificate(@TempDir Path dir) throws Exception {
        // The temp directory starts empty, so a store file exists at this configured path
        // afterwards only if the post-processor creates it.
        Path keyStore = dir.resolve("server-keystore.p12");
        MockEnvironment environment = new MockEnvironment()
                .withProperty("server.ssl.enabled", "true")
                .withProperty("server.ssl.key-store", keyStore.toString())
                .withProperty("server.ssl.key-store-password", "changeit")
                .withProperty("adapter.image-transfer.address", "192.0.2.10")
                .withProperty("adapter.deployment.ha-vip", "192.0.2.1");

        new TlsCertificateEnvironmentPostProcessor().postProcessEnvironment(environment, new SpringApplication());

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        // Each alternative name is a two-item list of type code and value; index 1 keeps the
        // value, which is a plain string for IP and DNS entries.
        List<Object> names = ((X509Certificate) store.getCertificate("server")).getSubjectAlternativeNames()
                .stream().map(name -> name.get(1)).collect(Collectors.toList());
        assertThat(names).contains("192.0.2.10", "192.0.2.1");
    }
}
