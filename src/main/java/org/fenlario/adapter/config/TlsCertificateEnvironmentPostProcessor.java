/*
 * Generates the HTTPS keystore by running a shell script while the Spring environment is being
 * prepared, before any beans exist. It acts only when TLS init and server.ssl.enabled are both on.
 * It resolves the configured keystore path, locates the script on disk or on the classpath, and
 * runs it with bash, passing the output directory, password and extra certificate addresses as
 * environment variables. It then checks that server-keystore.p12 appeared and copies it to the
 * configured keystore path when that path differs. Every failure aborts startup with
 * IllegalStateException; the only tolerated case is a missing script when the keystore already
 * exists.
 */
package org.fenlario.adapter.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.fenlario.adapter.utils.ClasspathResourcePaths;

public class TlsCertificateEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {
    private static final Logger log = LoggerFactory.getLogger(TlsCertificateEnvironmentPostProcessor.class);

    private static final String ENABLED_PROPERTY = "adapter.tls-init.enabled";
    private static final String SCRIPT_PATH_PROPERTY = "adapter.tls-init.script-path";
    private static final String SSL_ENABLED_PROPERTY = "server.ssl.enabled";
    private static final String KEY_STORE_PROPERTY = "server.ssl.key-store";
    private static final String KEY_STORE_PASSWORD_PROPERTY = "server.ssl.key-store-password";
    private static final String CLASSPATH_TLS_SCRIPT = "scripts/init/generate-tls-cert.sh";
    private static final String GENERATED_KEYSTORE_NAME = "server-keystore.p12";
    /**
     * Caps the whole script run, including any key generation it performs, at 120 seconds.
     */
    private static final long SCRIPT_TIMEOUT_SECONDS = 120L;

    @Override
    public int getOrder() {
        // A lower order value runs earlier, so this places it among the first environment
        // post-processors.
        return Ordered.HIGHEST_PRECEDENCE + 12;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // TLS init defaults to enabled, but server.ssl.enabled defaults to false, so with neither
        // property set nothing runs.
        if (!environment.getProperty(ENABLED_PROPERTY, Boolean.class, true)) {
            return;
        }
        if (!environment.getProperty(SSL_ENABLED_PROPERTY, Boolean.class, false)) {
            return;
        }

        // The keystore path is resolved before the script lookup because it decides both whether a
        // missing script is fatal and where the script writes its output.
        Path configuredKeyStore = resolveKeyStorePath(environment.getProperty(KEY_STORE_PROPERTY));
        Path scriptPath = findScriptPath(environment.getProperty(SCRIPT_PATH_PROPERTY));

        if (scriptPath == null) {
            if (configuredKeyStore != null && Files.isRegularFile(configuredKeyStore)) {
                log.info("TLS init script not found, but keystore already exists at {}. Skipping TLS bootstrap.", configuredKeyStore);
                return;
            }
            throw new IllegalStateException("TLS init script not found. Set '" + SCRIPT_PATH_PROPERTY
                    + "' or ensure generate-tls-cert.sh is packaged under " + CLASSPATH_TLS_SCRIPT + ".");
        }

        // For example, server.ssl.key-store=file:/etc/x/ks.p12 gives output directory /etc/x and
        // generated file /etc/x/server-keystore.p12. That differs from ks.p12, so the generated
        // file is copied.
        Path outputDir = resolveOutputDirectory(configuredKeyStore);
        Path generatedKeyStore = outputDir.resolve(GENERATED_KEYSTORE_NAME);

        runTlsBootstrapScript(scriptPath, environment, outputDir);

        if (!Files.isRegularFile(generatedKeyStore)) {
            throw new IllegalStateException("TLS init script completed, but generated keystore is missing: " + generatedKeyStore);
        }

        // No copy is made when no keystore is configured, in which case the file stays in the
        // default directory. No copy is made either when the configured keystore is exactly the
        // generated file.
        if (configuredKeyStore != null && !generatedKeyStore.equals(configuredKeyStore)) {
            copyGeneratedKeyStore(generatedKeyStore, configuredKeyStore);
        }
    }

    /**
     * Collects candidates in priority order: the explicit setting, the working directory and its
     * parent, the application home and its parent, then a fixed install path. It returns the first
     * one that is a regular file. Only when none exists does it fall back to the classpath lookup;
     * the caller treats a null result as not found.
     */
    private Path findScriptPath(String configuredPath) {
        Set<Path> candidates = new LinkedHashSet<>();

        if (hasText(configuredPath)) {
            // resolvePath yields null for an unparsable path. That null enters the set and is
            // skipped in the loop below.
            candidates.add(resolvePath(configuredPath));
        }

        Path userDir = resolvePath(System.getProperty("user.dir", "."));
        if (userDir != null) {
            // For example, with user.dir /srv/app this adds
            // /srv/app/scripts/init/generate-tls-cert.sh and
            // /srv/scripts/init/generate-tls-cert.sh.
            candidates.add(userDir.resolve("scripts/init/generate-tls-cert.sh").normalize());
            candidates.add(userDir.resolve("../scripts/init/generate-tls-cert.sh").normalize());
        }

        Path applicationHome = resolveApplicationHome();
        if (applicationHome != null) {
            candidates.add(applicationHome.resolve("scripts/init/generate-tls-cert.sh").normalize());
            candidates.add(applicationHome.resolve("../scripts/init/generate-tls-cert.sh").normalize());
        }

        candidates.add(Paths.get("/opt/api-proxy/scripts/init/generate-tls-cert.sh"));

        for (Path candidate : new ArrayList<Path>(candidates)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            return candidate.toAbsolutePath().normalize();
        }

        return ClasspathResourcePaths.locate(CLASSPATH_TLS_SCRIPT);
    }

    /**
     * Any failure to determine the application home yields null, so those two candidates are
     * simply omitted.
     */
    private Path resolveApplicationHome() {
        try {
            ApplicationHome applicationHome = new ApplicationHome(TlsCertificateEnvironmentPostProcessor.class);
            if (applicationHome.getDir() == null) {
                return null;
            }
            return applicationHome.getDir().toPath().toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return null;
        }
    }

    private void runTlsBootstrapScript(Path scriptPath, ConfigurableEnvironment environment, Path outputDir) {
        // The script runs with bash from its own directory, so relative paths inside it resolve
        // against the script's folder.
        ProcessBuilder builder = new ProcessBuilder("bash", scriptPath.toString());
        if (scriptPath.getParent() != null) {
            builder.directory(scriptPath.getParent().toFile());
        }
        builder.redirectErrorStream(true);

        Map<String, String> processEnvironment = builder.environment();
        // The builder's environment starts as a copy of this process's environment, so a
        // TLS_OUTPUT_DIR already exported there wins over the computed directory. The same rule
        // applies to PKCS_PASSWORD below.
        processEnvironment.putIfAbsent("TLS_OUTPUT_DIR", outputDir.toString());

        String keyStorePassword = environment.getProperty(KEY_STORE_PASSWORD_PROPERTY);
        if (hasText(keyStorePassword)) {
            processEnvironment.putIfAbsent("PKCS_PASSWORD", keyStorePassword);
        }

        // Allow image-transfer / deployment settings to widen the TLS baseline SAN set. An address
        // is added unless it is already one of the space-separated entries.
        String imageTransferAddress = environment.getProperty("adapter.image-transfer.address");
        // The image-transfer address is read first, and the deployment-level alias is used only
        // when it is blank.
        if (!hasText(imageTransferAddress)) {
            imageTransferAddress = environment.getProperty("adapter.deployment.image-transfer-address");
        }
        if (isIpv4(imageTransferAddress)) {
            processEnvironment.merge("TLS_EXTRA_SAN_IPS", imageTransferAddress.trim(), (current, value) ->
                    Arrays.asList(current.split("\\s+")).contains(value) ? current : (current + " " + value));
            // TLS_PRIMARY_IP takes the first valid address in the order image transfer, HA VIP,
            // external address, unless the environment already set it.
            processEnvironment.putIfAbsent("TLS_PRIMARY_IP", imageTransferAddress.trim());
        }

        String haVip = environment.getProperty("adapter.deployment.ha-vip");
        if (isIpv4(haVip)) {
            processEnvironment.merge("TLS_EXTRA_SAN_IPS", haVip.trim(), (current, value) ->
                    Arrays.asList(current.split("\\s+")).contains(value) ? current : (current + " " + value));
            processEnvironment.putIfAbsent("TLS_PRIMARY_IP", haVip.trim());
        }

        String externalAddress = environment.getProperty("adapter.deployment.external-address");
        if (isIpv4(externalAddress)) {
            processEnvironment.merge("TLS_EXTRA_SAN_IPS", externalAddress.trim(), (current, value) ->
                    Arrays.asList(current.split("\\s+")).contains(value) ? current : (current + " " + value));
            processEnvironment.putIfAbsent("TLS_PRIMARY_IP", externalAddress.trim());
        }

        try {
            log.info("Running TLS init script before HTTPS bootstrap: {}", scriptPath);
            Process process = builder.start();

            // The script is awaited before its output is read. A run that exceeds the timeout is
            // killed and aborts startup.
            boolean finished = process.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                throw new IllegalStateException("TLS init script timed out after " + SCRIPT_TIMEOUT_SECONDS + " seconds: " + scriptPath);
            }

            // Because stderr is merged, the captured text includes error messages, and a non-zero
            // exit puts them in the exception message.
            String output = readAll(process.getInputStream());
            if (process.exitValue() != 0) {
                throw new IllegalStateException("TLS init script failed with exit code " + process.exitValue() + ":\n" + output.trim());
            }

            if (hasText(output)) {
                log.info("TLS init script finished successfully:\n{}", output.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running TLS init script: " + scriptPath, e);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to run TLS init script: " + scriptPath, e);
        }
    }

    /**
     * Creates any missing parent directories and overwrites an existing file at the configured
     * path. A copy failure aborts startup.
     */
    private void copyGeneratedKeyStore(Path generatedKeyStore, Path configuredKeyStore) {
        try {
            Path parent = configuredKeyStore.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.copy(generatedKeyStore, configuredKeyStore, StandardCopyOption.REPLACE_EXISTING);
            log.info("Copied generated keystore from {} to configured path {}", generatedKeyStore, configuredKeyStore);
        } catch (IOException e) {
            throw new IllegalStateException("Generated keystore exists at " + generatedKeyStore
                    + " but could not be copied to configured path " + configuredKeyStore, e);
        }
    }

    /**
     * Without a configured keystore, or when it has no parent, the script writes to the fixed
     * default directory.
     */
    private Path resolveOutputDirectory(Path configuredKeyStore) {
        if (configuredKeyStore != null && configuredKeyStore.getParent() != null) {
            return configuredKeyStore.getParent().toAbsolutePath().normalize();
        }
        return Paths.get("/etc/api-proxy/tls");
    }

    /**
     * Accepts a plain path or a file: URI. For example, file:/etc/tls/ks.p12 becomes
     * /etc/tls/ks.p12, and a relative ks.p12 resolves against the working directory. Unparsable
     * values are logged and treated as unset.
     */
    private Path resolveKeyStorePath(String configuredKeyStore) {
        if (!hasText(configuredKeyStore)) {
            return null;
        }
        String value = configuredKeyStore.trim();
        try {
            if (value.startsWith("file:")) {
                return Paths.get(new URI(value)).toAbsolutePath().normalize();
            }
            return Paths.get(value).toAbsolutePath().normalize();
        } catch (URISyntaxException | InvalidPathException e) {
            log.warn("Ignoring unsupported keystore path '{}': {}", configuredKeyStore, e.getMessage());
            return null;
        }
    }

    private Path resolvePath(String value) {
        if (!hasText(value)) {
            return null;
        }
        try {
            return Paths.get(value).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end, decodes it as UTF-8 and closes it.
     */
    private String readAll(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Checks shape only: four dot-separated groups of one to three digits. Hostnames and IPv6
     * addresses are therefore never passed to the script.
     */
    private boolean isIpv4(String value) {
        return hasText(value) && value.trim().matches("(?:\\d{1,3}\\.){3}\\d{1,3}");
    }
}
