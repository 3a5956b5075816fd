package org.fenlario.adapter.service.dataagent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.fenlario.adapter.config.AdapterDataAgentProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The adapter's client of the host data agent: a small HTTP(S) server on a compute host that
 * serves an image transfer's bytes straight from the host's NBD export, so they do not pass
 * through the adapter. The agent must already run on the host; it is not installed from here.
 *
 * <p>Protocol (JSON bodies; every call carries {@code Authorization: Bearer <admin-token>} when
 * {@code adapter.data-agent.admin-token} is set). The agent of a transfer is the host of its NBD
 * URI, reached at {@code <scheme>://<nbd host>:<port>} from {@code adapter.data-agent.*}.
 * <ul>
 * <li>{@code GET /health} → any 2xx when ready. Polled before each transfer is registered.</li>
 * <li>{@code POST /transfers} with {@code {"transfer_id", "direction" ("upload"|"download"),
 * "source_format" ("raw"), "nbd_uri", "disk_bytes", "extents" (download only: the list served by
 * GET .../extents, e.g. [{"start":0,"length":N,"zero":false,"hole":false}])}} → 2xx with
 * {@code {"proxy_url": "<scheme>://<address>:<port>/images/<transfer_id>"}}, the URL handed to
 * the client.</li>
 * <li>{@code DELETE /transfers/<transfer_id>} → 2xx, or 404 when already gone. The agent flushes
 * and disconnects its NBD connection before it answers.</li>
 * <li>Data plane at {@code /images/<transfer_id>}: the same as the adapter's own
 * {@code /ovirt-engine/api/images/<id>} (PUT with Content-Range, GET with Range, PATCH zero/flush,
 * OPTIONS, GET .../extents), with no token.</li>
 * </ul>
 */
@Service
public class HostDataAgentService {

    private static final Logger log = LoggerFactory.getLogger(HostDataAgentService.class);

    private final AdapterDataAgentProperties properties;
    private final ObjectMapper objectMapper;
    private volatile SSLSocketFactory caSocketFactory;

    public HostDataAgentService(AdapterDataAgentProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    public boolean isEnabled() {
        return properties.isEnabled();
    }

    public boolean isFallbackToMn() {
        return properties.isFallbackToMn();
    }

    /**
     * Registers the transfer with the agent on the NBD export's host and returns the agent's URL
     * for the client. Throws RuntimeException when the agent cannot be reached or refuses.
     */
    public String createProxyUrl(AgentDescriptor descriptor) {
        String host = StringUtils.hasText(descriptor.nbdUri) ? URI.create(descriptor.nbdUri).getHost() : null;
        if (!StringUtils.hasText(host)) {
            throw new RuntimeException("No NBD host for data-agent transfer " + descriptor.transferId
                    + ": " + descriptor.nbdUri);
        }
        String base = properties.getScheme() + "://" + host + ":" + properties.getPort();
        awaitHealthy(base);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("transfer_id", descriptor.transferId);
        body.put("direction", descriptor.direction);
        body.put("source_format", descriptor.sourceFormat);
        body.put("nbd_uri", descriptor.nbdUri);
        body.put("disk_bytes", descriptor.diskBytes);
        body.put("extents", descriptor.extents);
        try {
            HttpURLConnection conn = open(base + "/transfers", "POST", properties.getOperationConnectTimeoutSeconds(),
                    properties.getOperationReadTimeoutSeconds());
            byte[] payload = objectMapper.writeValueAsBytes(body);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            int status = conn.getResponseCode();
            String text = readBody(conn, status);
            if (status < 200 || status >= 300) {
                throw new RuntimeException("Data-agent " + base + " refused transfer " + descriptor.transferId
                        + ": HTTP " + status + " " + text);
            }
            JsonNode proxyUrl = objectMapper.readTree(text).path("proxy_url");
            if (!StringUtils.hasText(proxyUrl.asText())) {
                throw new RuntimeException("Data-agent " + base + " returned no proxy_url for transfer "
                        + descriptor.transferId);
            }
            return proxyUrl.asText();
        } catch (IOException e) {
            throw new RuntimeException("Data-agent call to " + base + " failed for transfer "
                    + descriptor.transferId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Drops the agent's transfer. A URL that is not an agent URL ({@code .../images/<id>} right
     * under the root, unlike the adapter's {@code /ovirt-engine/api/images/<id>}) is left alone,
     * and a transfer the agent no longer knows counts as closed, so repeated calls are harmless.
     */
    public void closeTransfer(String proxyUrl, String transferId) {
        if (!StringUtils.hasText(proxyUrl) || !StringUtils.hasText(transferId)) {
            return;
        }
        URI uri = URI.create(proxyUrl);
        if (!("/images/" + transferId).equals(uri.getPath())) {
            return;
        }
        String base = uri.getScheme() + "://" + uri.getRawAuthority();
        try {
            HttpURLConnection conn = open(base + "/transfers/" + transferId, "DELETE",
                    properties.getOperationConnectTimeoutSeconds(), properties.getOperationReadTimeoutSeconds());
            int status = conn.getResponseCode();
            String text = readBody(conn, status);
            if (status != 404 && (status < 200 || status >= 300)) {
                throw new RuntimeException("Data-agent " + base + " failed to close transfer " + transferId
                        + ": HTTP " + status + " " + text);
            }
            log.info("Closed data-agent transfer {} on {} (HTTP {})", transferId, base, status);
        } catch (IOException e) {
            throw new RuntimeException("Data-agent call to " + base + " failed closing transfer " + transferId
                    + ": " + e.getMessage(), e);
        }
    }

    private void awaitHealthy(String base) {
        int attempts = Math.max(1, properties.getHealthCheckRetries());
        String lastError = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                HttpURLConnection conn = open(base + "/health", "GET", properties.getHealthCheckTimeoutSeconds(),
                        properties.getHealthCheckTimeoutSeconds());
                int status = conn.getResponseCode();
                readBody(conn, status);
                if (status >= 200 && status < 300) {
                    return;
                }
                lastError = "HTTP " + status;
            } catch (IOException e) {
                lastError = e.getMessage();
            }
            if (attempt < attempts) {
                try {
                    Thread.sleep(properties.getHealthCheckIntervalSeconds() * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new RuntimeException("Data-agent at " + base + " is not healthy after " + attempts + " attempts ("
                + lastError + "); the agent is not installed automatically and must be started on the host by hand");
    }

    private HttpURLConnection open(String url, String method, int connectTimeoutSeconds, int readTimeoutSeconds)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(caSocketFactory());
        }
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeoutSeconds * 1000);
        conn.setReadTimeout(readTimeoutSeconds * 1000);
        conn.setRequestProperty("Accept", "application/json");
        if (StringUtils.hasText(properties.getAdminToken())) {
            conn.setRequestProperty("Authorization", "Bearer " + properties.getAdminToken());
        }
        return conn;
    }

    private static String readBody(HttpURLConnection conn, int status) throws IOException {
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Agents serve certificates signed by the adapter's root CA, so HTTPS calls trust that CA;
     * without the CA file the JVM's default trust applies.
     */
    private SSLSocketFactory caSocketFactory() throws IOException {
        if (caSocketFactory == null) {
            Path caPath = Paths.get(properties.getTlsCaCertPath());
            if (!Files.isReadable(caPath)) {
                return HttpsURLConnection.getDefaultSSLSocketFactory();
            }
            try (InputStream in = Files.newInputStream(caPath)) {
                KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                trust.load(null, null);
                trust.setCertificateEntry("adapter-root-ca",
                        CertificateFactory.getInstance("X.509").generateCertificate(in));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                caSocketFactory = context.getSocketFactory();
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException("Cannot load data-agent CA " + caPath + ": " + e.getMessage(), e);
            }
        }
        return caSocketFactory;
    }

    /**
     * What the agent needs to serve one transfer.
     */
    public static class AgentDescriptor {
        private String transferId;
        private String direction;
        private String sourceFormat;
        private String nbdUri;
        private long diskBytes;
        private List<Map<String, Object>> extents;

        public void setTransferId(String transferId) {
            this.transferId = transferId;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public void setSourceFormat(String sourceFormat) {
            this.sourceFormat = sourceFormat;
        }

        public void setNbdUri(String nbdUri) {
            this.nbdUri = nbdUri;
        }

        public void setDiskBytes(long diskBytes) {
            this.diskBytes = diskBytes;
        }

        public void setExtents(List<Map<String, Object>> extents) {
            this.extents = extents;
        }
    }
}
