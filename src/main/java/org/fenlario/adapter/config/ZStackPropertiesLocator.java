package org.fenlario.adapter.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.StringUtils;

/**
 * Loads datasource settings from zstack.properties.
 */
public final class ZStackPropertiesLocator {

    static final String DEFAULT_CONFIG_PATH = "/usr/local/zstack/apache-tomcat/webapps/zstack/WEB-INF/classes/zstack.properties";

    // Keys come from zstack properties and are used to resolve datasource URL/credentials.
    private static final String DB_URL_KEY = "DB.url";
    private static final String DB_USER_KEY = "DB.user";
    private static final String DB_PASSWORD_KEY = "DB.password";
    // Keys come from zstack properties and hold the management node addresses.
    private static final String MANAGEMENT_VIP_KEY = "management.server.vip";
    private static final String MANAGEMENT_IP_KEY = "management.server.ip";
    // Key comes from zstack properties and holds the deployment mode.
    private static final String DEPLOY_MODE_KEY = "deploy_mode";
    // Key derivation factor and plaintext prefix of the zstack password encryption.
    private static final String ENCRYPTION_RANDOM_FACTOR = "ZStack open source";
    private static final String ENCRYPTION_PREFIX = "crypt_key_for_v1::";

    private static final String DEFAULT_QUERY =
            "useUnicode=true&characterEncoding=UTF-8&useSSL=false&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true";

    private ZStackPropertiesLocator() {
    }

    static Optional<ZStackDatasourceSettings> resolve(String configPath, String adapterDatabaseName) {
        // Guard: if zstack.properties is missing or unreadable, there are no settings.
        Optional<Properties> loadedProperties = loadProperties(configPath);
        if (!loadedProperties.isPresent()) {
            return Optional.empty();
        }

        Properties properties = loadedProperties.get();
        String dbUrl = trimToNull(properties.getProperty(DB_URL_KEY));
        String dbUser = trimToNull(properties.getProperty(DB_USER_KEY));
        String dbPassword = trimToNull(properties.getProperty(DB_PASSWORD_KEY));
        String managementVip = trimToNull(properties.getProperty(MANAGEMENT_VIP_KEY));
        String managementIp = trimToNull(properties.getProperty(MANAGEMENT_IP_KEY));

        if (!StringUtils.hasText(dbUrl)
                && !StringUtils.hasText(dbUser)
                && !StringUtils.hasText(dbPassword)
                && !StringUtils.hasText(managementVip)
                && !StringUtils.hasText(managementIp)) {
            return Optional.empty();
        }

        String jdbcUrl = buildAdapterJdbcUrl(dbUrl, adapterDatabaseName);

        String resolvedPassword = decryptPassword(dbPassword);

        return Optional.of(new ZStackDatasourceSettings(jdbcUrl, dbUser, resolvedPassword, managementVip, managementIp));
    }

    // Read deploy_mode from zstack.properties path.
    public static Optional<String> resolveDeployMode(String configPath) {
        // Guard: if zstack.properties is missing, deploy_mode is unavailable.
        Optional<Properties> properties = loadProperties(configPath);
        if (!properties.isPresent()) {
            return Optional.empty();
        }
        return Optional.ofNullable(trimToNull(properties.get().getProperty(DEPLOY_MODE_KEY)));
    }

    private static Optional<Properties> loadProperties(String configPath) {
        String pathText = StringUtils.hasText(configPath) ? configPath.trim() : DEFAULT_CONFIG_PATH;
        Path path = Paths.get(pathText);
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }

        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(path)) {
            properties.load(inputStream);
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.of(properties);
    }

    static String buildAdapterJdbcUrl(String dbUrl, String adapterDatabaseName) {
        if (!StringUtils.hasText(dbUrl) || !StringUtils.hasText(adapterDatabaseName)) {
            return null;
        }

        String baseUrl = dbUrl.trim();
        if (baseUrl.contains("{database}")) {
            // zstack.properties placeholder: {database}
            return baseUrl.replace("{database}", adapterDatabaseName.trim());
        }

        int queryIndex = baseUrl.indexOf('?');
        String query = queryIndex >= 0 ? baseUrl.substring(queryIndex + 1).trim() : DEFAULT_QUERY;
        String withoutQuery = queryIndex >= 0 ? baseUrl.substring(0, queryIndex).trim() : baseUrl;

        int schemeIndex = withoutQuery.indexOf("://");
        int pathIndex = schemeIndex >= 0 ? withoutQuery.indexOf('/', schemeIndex + 3) : withoutQuery.indexOf('/');
        String hostPort = pathIndex >= 0 ? withoutQuery.substring(0, pathIndex) : withoutQuery;

        return hostPort + "/" + adapterDatabaseName.trim() + "?" + query;
    }

    static String decryptPassword(String encryptedPassword) {
        // Decrypt DB.password from zstack.properties, fallback to raw if it is not encrypted.
        if (!StringUtils.hasText(encryptedPassword)) {
            return encryptedPassword;
        }

        try {
            byte[] keyBytes = Base64.getDecoder().decode(generateKeyString(ENCRYPTION_RANDOM_FACTOR).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));

            byte[] decodedBytes = Base64.getDecoder().decode(encryptedPassword.getBytes(StandardCharsets.UTF_8));
            String plainText = new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
            if (plainText.startsWith(ENCRYPTION_PREFIX)) {
                return plainText.substring(ENCRYPTION_PREFIX.length());
            }
            return encryptedPassword;
        } catch (Exception e) {
            // If the password is not encrypted or decryption fails, keep the raw value.
            return encryptedPassword;
        }
    }

    static String encryptPasswordForTest(String plainPassword) {
        if (plainPassword == null) {
            return null;
        }

        try {
            byte[] keyBytes = Base64.getDecoder().decode(generateKeyString(ENCRYPTION_RANDOM_FACTOR).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));

            String source = ENCRYPTION_PREFIX + plainPassword;
            byte[] encryptedBytes = cipher.doFinal(source.getBytes(StandardCharsets.UTF_8));
            return new String(Base64.getEncoder().encode(encryptedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encrypt password for test", e);
        }
    }

    private static String generateKeyString(String randomFactor) {
        return new String(Base64.getEncoder().encode(md5Hex(randomFactor).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static String md5Hex(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                builder.append(String.format("%02x", item & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 algorithm is unavailable", e);
        }
    }

    private static String trimToNull(String value) {
        return StringUtils.hasText(value) ? value.trim() : null;
    }

    static final class ZStackDatasourceSettings {
        private final String jdbcUrl;
        private final String username;
        private final String password;
        private final String managementVip;
        private final String managementIp;

        private ZStackDatasourceSettings(String jdbcUrl, String username, String password, String managementVip, String managementIp) {
            this.jdbcUrl = jdbcUrl;
            this.username = username;
            this.password = password;
            this.managementVip = managementVip;
            this.managementIp = managementIp;
        }

        String getJdbcUrl() {
            return jdbcUrl;
        }

        String getUsername() {
            return username;
        }

        String getPassword() {
            return password;
        }

        String getManagementVip() {
            return managementVip;
        }

        String getManagementIp() {
            return managementIp;
        }
    }
}
