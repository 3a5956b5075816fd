package org.fenlario.adapter.utils.logging;

import java.util.regex.Pattern;

/**
 * Masks secrets before a request is logged: the Authorization header is cut to a preview, and
 * passwords in form, query or JSON text are replaced.
 */
public class LogSanitizer {

    private static final Pattern FORM_PASSWORD = Pattern.compile("(?i)(password=)[^&\\s]*");
    private static final Pattern JSON_PASSWORD = Pattern.compile("(?i)(\"password\"\\s*:\\s*\")[^\"]*");

    private final int authorizationPreviewChars;

    public LogSanitizer(int authorizationPreviewChars) {
        this.authorizationPreviewChars = authorizationPreviewChars;
    }

    public String sanitizeHeader(String name, String value) {
        if (value != null && "authorization".equalsIgnoreCase(name) && value.length() > authorizationPreviewChars) {
            return value.substring(0, authorizationPreviewChars) + "...";
        }
        return value;
    }

    public String sanitizeText(String text) {
        if (text == null) {
            return null;
        }
        return JSON_PASSWORD.matcher(FORM_PASSWORD.matcher(text).replaceAll("$1******")).replaceAll("$1******");
    }
}
