/*
 * Formats a platform ErrorCode as one line. It appends the description after ": " and the details
 * in parentheses, each only when it has non-blank text.
 */
package org.fenlario.adapter.zstack;

import org.springframework.util.StringUtils;
import org.fenlario.sdk.cloud.ErrorCode;

/**
 * One-line text of a platform error for logs and exception messages: "code: description (details)".
 */
public final class ApiErrorFormatter {

    private ApiErrorFormatter() {
    }

    public static String format(ErrorCode error) {
        if (error == null) {
            return "unknown error";
        }
        // String.valueOf prints a null code as "null". Code X with only details D gives "X (D)".
        StringBuilder text = new StringBuilder(String.valueOf(error.code));
        if (StringUtils.hasText(error.description)) {
            text.append(": ").append(error.description);
        }
        if (StringUtils.hasText(error.details)) {
            text.append(" (").append(error.details).append(')');
        }
        return text.toString();
    }
}
