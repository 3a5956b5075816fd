/*
 * Reads the configured TLS key store anew on every call and returns the last certificate of the
 * key's chain as PEM text. Nothing is cached, so a replaced key store file shows up on the next
 * call.
 */
package org.fenlario.adapter.service.certificate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.server.Ssl;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;

/**
 * Gives the certificate that clients must trust for the adapter's HTTPS and image transfer URLs:
 * the root of the chain in the key store the adapter serves (the CA that signed it).
 */
@Service
public class PemCertificateService {

    private final ServerProperties serverProperties;

    public PemCertificateService(ServerProperties serverProperties) {
        this.serverProperties = serverProperties;
    }

    /**
     * Fails with IllegalStateException when no key store is set. Otherwise the store type defaults
     * to PKCS12, a missing password to an empty one, and a missing alias to the first alias in the
     * store. If the chain is null or empty, the alias's single certificate is used. The DER bytes
     * are Base64 encoded in 64-character lines joined by "\n". Any failure inside the try,
     * including an empty store with no alias, is rethrown as IllegalStateException naming the
     * store location.
     */
    public String getCertificatePem() {
        Ssl ssl = serverProperties.getSsl();
        if (ssl == null || ssl.getKeyStore() == null) {
            throw new IllegalStateException("No TLS key store is configured (server.ssl.key-store)");
        }
        try (InputStream in = ResourceUtils.getURL(ssl.getKeyStore()).openStream()) {
            KeyStore keyStore = KeyStore.getInstance(ssl.getKeyStoreType() != null ? ssl.getKeyStoreType() : "PKCS12");
            char[] password = ssl.getKeyStorePassword() != null ? ssl.getKeyStorePassword().toCharArray() : new char[0];
            keyStore.load(in, password);
            String alias = ssl.getKeyAlias() != null ? ssl.getKeyAlias() : Collections.list(keyStore.aliases()).get(0);
            Certificate[] chain = keyStore.getCertificateChain(alias);
            Certificate root = chain != null && chain.length > 0 ? chain[chain.length - 1] : keyStore.getCertificate(alias);
            String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(root.getEncoded());
            return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the TLS key store " + ssl.getKeyStore() + ": " + e.getMessage(), e);
        }
    }
}
