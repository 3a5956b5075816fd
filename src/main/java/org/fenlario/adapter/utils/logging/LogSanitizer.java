package org.fenlario.adapter.utils.logging;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Masks secrets before a request is logged: credential headers (Authorization, cookies, session and
 * token headers) are cut to a preview, and passwords, secrets, tokens and session ids in form, query
 * or JSON text are replaced.
 */
public class LogSanitizer {

    private static final Pattern FORM_CREDENTIAL = Pattern.compile("(?i)([\\w.-]*(?:password|secret|token|session)[\\w.-]*=)[^&\\s]*");
    private static final Pattern JSON_CREDENTIAL = Pattern.compile("(?i)(\"[^\"]*(?:password|secret|token|session)[^\"]*\"\\s*:\\s*\")[^\"]*");

    private final int authorizationPreviewChars;

    public LogSanitizer(int authorizationPreviewChars) {
        this.authorizationPreviewChars = authorizationPreviewChars;
    }

    public String sanitizeHeader(String name, String value) {
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        boolean credential = lowerName.contains("authorization") || lowerName.contains("cookie")
                || lowerName.contains("session") || lowerName.contains("token");
        if (value != null && credential && value.length() > authorizationPreviewChars) {
            return value.substring(0, authorizationPreviewChars) + "...";
        }
        return value;
    }

    public String sanitizeText(String text) {
        if (text == null) {
            return null;
        }
        return JSON_CREDENTIAL.matcher(FORM_CREDENTIAL.matcher(text).replaceAll("$1******")).replaceAll("$1******");
    }
}
