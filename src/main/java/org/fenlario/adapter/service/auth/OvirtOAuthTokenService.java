/*
 * Provides oVirt-style OAuth token issue, refresh and validation by mapping them onto platform
 * account sessions. issueToken signs in with the account name and a SHA-512 hex password and
 * returns the new session uuid as the access token. refreshToken renews a session, and
 * isValidSession checks one, caching positive answers per token in a shared concurrent map. On a
 * ZSV platform each call goes through the retry executor with the secondary config and zsv SDK
 * actions; otherwise it uses the primary config and cloud SDK actions.
 */
package org.fenlario.adapter.service.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.config.ZStackSessionCacheProperties;
import org.fenlario.adapter.service.auth.dto.OvirtOAuthPasswordGrantRequest;
import org.fenlario.adapter.service.auth.dto.OvirtOAuthTokenResponse;
import org.fenlario.adapter.zstack.ApiErrorFormatter;
import org.fenlario.adapter.zstack.ZStackApiRetryExecutor;
import org.fenlario.adapter.zstack.auth.ZStackLoginFailedException;
import org.fenlario.adapter.zstack.platform.PlatformKind;
import org.fenlario.adapter.zstack.runtime.ZStackRuntimeZsConfig;
import org.fenlario.sdk.cloud.AbstractAction;
import org.fenlario.sdk.cloud.ApiResult;
import org.fenlario.sdk.cloud.LogInByAccountAction;
import org.fenlario.sdk.cloud.LogInByAccountResult;
import org.fenlario.sdk.cloud.RenewSessionAction;
import org.fenlario.sdk.cloud.RenewSessionResult;
import org.fenlario.sdk.cloud.SessionInventory;
import org.fenlario.sdk.cloud.ValidateSessionAction;
import org.fenlario.sdk.cloud.ValidateSessionResult;

/**
 * oVirt SSO on top of platform sessions: the password grant signs in to the platform and the
 * session uuid becomes the bearer token. Calls go through the zsv SDK on a ZSV platform, else
 * through the cloud SDK.
 */
@Service
public class OvirtOAuthTokenService {

    /**
     * The only grant_type value that issueToken accepts.
     */
    private static final String PASSWORD_GRANT = "password";
    /**
     * Returned when the request gives no scope, and always returned for refreshed tokens.
     */
    private static final String DEFAULT_SCOPE = "ovirt-app-api";

    private final ZStackRuntimeZsConfig runtimeConfig;
    private final ZStackApiRetryExecutor apiRetryExecutor;
    private final ZStackSessionCacheProperties sessionCacheProperties;
    /** Token -> epoch millis until which the platform's "valid" answer is trusted. */
    private final Map<String, Long> validUntil = new ConcurrentHashMap<>();

    public OvirtOAuthTokenService(ZStackRuntimeZsConfig runtimeZsConfig, ZStackApiRetryExecutor apiRetryExecutor,
                                  ZStackSessionCacheProperties sessionCacheProperties) {
        this.runtimeConfig = runtimeZsConfig;
        this.apiRetryExecutor = apiRetryExecutor;
        this.sessionCacheProperties = sessionCacheProperties;
    }

    /**
     * @throws IllegalArgumentException for a grant other than password or a missing user name or password
     * @throws ZStackLoginFailedException when the platform refuses the credentials
     */
    public OvirtOAuthTokenResponse issueToken(OvirtOAuthPasswordGrantRequest request) {
        // A null grant type also fails here, because the constant is the receiver of equals.
        if (!PASSWORD_GRANT.equals(request.getGrantType())) {
            throw new IllegalArgumentException("unsupported grant_type: " + request.getGrantType());
        }
        // hasText rejects null, empty and whitespace-only values.
        if (!StringUtils.hasText(request.getUsername()) || !StringUtils.hasText(request.getPassword())) {
            throw new IllegalArgumentException("username and password are required");
        }
        // oVirt clients send user@profile; the platform knows the account name alone.
        String accountName = request.getUsername().trim();
        // lastIndexOf strips only the last @ part, so "admin@corp@internal" becomes "admin@corp".
        // A name that starts with @ (at == 0) is kept whole, because stripping it would leave an
        // empty name.
        int at = accountName.lastIndexOf('@');
        if (at > 0) {
            accountName = accountName.substring(0, at);
        }
        // The zsv action is assigned to the cloud type, so it is a subclass, and the fields set
        // below apply to either one.
        LogInByAccountAction action = isZsv() ? new org.fenlario.sdk.zsv.LogInByAccountAction() : new LogInByAccountAction();
        action.accountName = accountName;
        // Sends the SHA-512 hex digest in place of the raw password.
        action.password = sha512Hex(request.getPassword());
        ApiResult res = execute(action);
        // A platform error becomes a login failure that carries the formatted error text.
        if (res.error != null) {
            throw new ZStackLoginFailedException(ApiErrorFormatter.format(res.error));
        }
        // The client's scope is sent back as given; it is not checked.
        String scope = StringUtils.hasText(request.getScope()) ? request.getScope() : DEFAULT_SCOPE;
        return toResponse(res.getResult(LogInByAccountResult.class), scope);
    }

    /**
     * Extends the caller's platform session.
     *
     * @throws BearerTokenRequiredException when the platform no longer knows the session
     */
    public OvirtOAuthTokenResponse refreshToken(AuthContext context) {
        // Both sessionId and sessionUuid are the caller's token, so the call authenticates as the
        // same session it renews.
        RenewSessionAction action = isZsv() ? new org.fenlario.sdk.zsv.RenewSessionAction() : new RenewSessionAction();
        action.sessionId = context.getUserId();
        action.sessionUuid = context.getUserId();
        // The renewal length in seconds, taken from the session cache properties.
        action.duration = sessionCacheProperties.getRenewDurationSeconds();
        ApiResult res = execute(action);
        if (res.error != null) {
            // Drops any cached valid mark, so the next isValidSession asks the platform again
            // instead of accepting the token for the rest of the ttl.
            validUntil.remove(context.getUserId());
            throw new BearerTokenRequiredException(ApiErrorFormatter.format(res.error));
        }
        return toResponse(res.getResult(RenewSessionResult.class), DEFAULT_SCOPE);
    }

    /**
     * Whether the platform knows the session; a "valid" answer is reused for the session cache ttl.
     */
    public boolean isValidSession(String token) {
        // One timestamp serves the cache check, the purge and the new expiry.
        long now = System.currentTimeMillis();
        Long until = validUntil.get(token);
        // On a cache hit the platform call is skipped entirely until the stored expiry passes.
        if (until != null && until > now) {
            return true;
        }
        ValidateSessionAction action = isZsv() ? new org.fenlario.sdk.zsv.ValidateSessionAction() : new ValidateSessionAction();
        action.sessionId = token;
        ApiResult res = execute(action);
        // A call error is treated the same as an invalid session.
        ValidateSessionResult result = res.error == null ? res.getResult(ValidateSessionResult.class) : null;
        // Expired entries are purged on every cache miss, so tokens that are no longer used do not
        // pile up; a hit does no purging.
        validUntil.values().removeIf(time -> time <= now);
        if (result == null || !result.isValidSession()) {
            // Removes any stale entry for this token.
            validUntil.remove(token);
            return false;
        }
        // For example, with a 300-second ttl, a check at now = 1,000,000 ms caches the token until
        // 1,300,000 ms. The 1000L literal keeps the multiplication in long arithmetic.
        validUntil.put(token, now + sessionCacheProperties.getTtlSeconds() * 1000L);
        return true;
    }

    /**
     * Evaluated on each call rather than cached here, so the SDK and the config choice always
     * agree.
     */
    private boolean isZsv() {
        return runtimeConfig.getPlatformKind() == PlatformKind.ZSV;
    }

    /**
     * Uses the secondary config on ZSV and the primary config otherwise, matching the SDK family
     * the caller picked for the action.
     */
    private ApiResult execute(AbstractAction action) {
        return isZsv()
                ? apiRetryExecutor.execute(action, runtimeConfig.getSecondaryConfig())
                : apiRetryExecutor.execute(action, runtimeConfig.getPrimaryConfig());
    }

    /**
     * Takes both login and renew results. A missing result, inventory or uuid throws
     * IllegalStateException rather than returning an empty token.
     */
    private static OvirtOAuthTokenResponse toResponse(org.fenlario.sdk.cloud.InventoryResult<SessionInventory> result, String scope) {
        SessionInventory session = result != null ? result.getInventory() : null;
        if (session == null || !StringUtils.hasText(session.getUuid())) {
            throw new IllegalStateException("platform returned no session");
        }
        // Converts milliseconds to epoch seconds by integer division, so 90,999 ms gives 90 s. It
        // is null when the platform gives no expiry, and exp is then left out of the JSON.
        Long exp = session.getExpiredDate() != null ? session.getExpiredDate().getTime() / 1000L : null;
        return new OvirtOAuthTokenResponse(session.getUuid(), exp, scope);
    }

    /** The password as the platform expects it: SHA-512 digest in lowercase hex. */
    private static String sha512Hex(String text) {
        try {
            byte[] hashed = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hashed.length * 2);
            for (byte b : hashed) {
                // The mask turns the byte into an int from 0 to 255, and %02x pads it to two
                // digits: byte 10 gives "0a" and byte -1 gives "ff". The 64 digest bytes give 128
                // characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as an unchecked exception, so callers need not declare it.
            throw new IllegalStateException("SHA-512 is unavailable", e);
        }
    }
}
