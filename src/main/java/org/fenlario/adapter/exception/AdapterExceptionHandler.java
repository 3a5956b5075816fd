package org.fenlario.adapter.exception;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;
import org.fenlario.adapter.aspect.CachedBodyRequestWrapper;
import org.fenlario.adapter.config.AdapterExceptionProperties;
import org.fenlario.adapter.service.auth.BearerTokenRequiredException;
import org.fenlario.adapter.utils.logging.LogSanitizer;
import org.fenlario.adapter.zstack.auth.ZStackLoginFailedException;

@RestControllerAdvice
public class AdapterExceptionHandler {
    private static final int DEFAULT_AUTHORIZATION_PREVIEW_CHARS = 20;
    // Number of request body characters kept in the log before truncation.
    private static final int DEFAULT_MAX_LOG_CHARS = 20000;
    // Shortens credential headers and masks credentials in form, query or JSON text.
    private static final LogSanitizer SANITIZER = new LogSanitizer(DEFAULT_AUTHORIZATION_PREVIEW_CHARS);

    private static final Logger log = LoggerFactory.getLogger(AdapterExceptionHandler.class);

    private final AdapterExceptionProperties exceptionProperties;

    public AdapterExceptionHandler(AdapterExceptionProperties exceptionProperties) {
        this.exceptionProperties = exceptionProperties;
    }

    @ExceptionHandler(BearerTokenRequiredException.class)
    public ResponseEntity<Map<String, Object>> handleInvalidBearerToken(BearerTokenRequiredException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, String> fault = new LinkedHashMap<>();
        fault.put("detail", e.getMessage() != null ? e.getMessage() : "invalid_token");
        fault.put("reason", "Unauthorized");
        body.put("fault", fault);
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @ExceptionHandler(ZStackLoginFailedException.class)
    public ResponseEntity<Map<String, Object>> handleZStackLoginFailed(ZStackLoginFailedException e) {
        String msg = e.getMessage() != null ? e.getMessage() : "invalid_grant";
        log.warn("Platform login failed: {}", msg);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", "invalid_grant");
        body.put("error_description", msg);
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<Map<String, Object>> handleNotFound(ResourceNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    @ExceptionHandler(ResourceConflictException.class)
    public ResponseEntity<Map<String, Object>> handleConflict(ResourceConflictException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, String> fault = new LinkedHashMap<>();
        fault.put("detail", e.getMessage() != null ? e.getMessage() : "Conflict");
        fault.put("reason", "Conflict");
        body.put("fault", fault);
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> handleBadRequest(IllegalArgumentException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, String> fault = new LinkedHashMap<>();
        fault.put("detail", e.getMessage() != null ? e.getMessage() : "Bad request");
        fault.put("reason", "Bad Request");
        body.put("fault", fault);
        return ResponseEntity.badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<Map<String, Object>> handleMethodNotSupported(
            HttpRequestMethodNotSupportedException e, HttpServletRequest request) {
        String requestPath = buildRequestPath(request);
        String supported = e.getSupportedMethods() != null && e.getSupportedMethods().length != 0
                ? String.join(", ", e.getSupportedMethods()) : "unknown";
        Map<String, String> headers = getHeaders(request);

        String requestBody = getRequestBody(request);

        log.error("========== API Error ==========");
        log.error("405 Method Not Supported: {} {}. Supported methods: {}",
                request.getMethod(), SANITIZER.sanitizeText(requestPath), supported);
        log.error("Headers: {}", headers);
        log.error("Body: {}", truncate(SANITIZER.sanitizeText(requestBody), DEFAULT_MAX_LOG_CHARS));
        log.error("================================");

        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, String> fault = new LinkedHashMap<>();
        fault.put("detail", String.format("Request method '%s' is not supported for %s", request.getMethod(), requestPath));
        fault.put("reason", "Method Not Allowed");
        body.put("fault", fault);
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<Map<String, Object>> handleRuntime(RuntimeException e) {
        ResourceNotFoundException notFound = findCause(e, ResourceNotFoundException.class);
        if (notFound != null) {
            return handleNotFound(notFound);
        }
        if (e instanceof ResponseStatusException) {
            HttpStatus status = ((ResponseStatusException) e).getStatus();
            Map<String, String> fault = new LinkedHashMap<>();
            fault.put("detail", ((ResponseStatusException) e).getReason());
            fault.put("reason", status.getReasonPhrase());
            return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(Map.of("fault", fault));
        }

        String msg = e.getMessage() != null ? e.getMessage() : "internal_error";
        if (exceptionProperties.isLogStackTraceOnServerError()) {
            log.error("Request failed", e);
        } else {
            log.error("Request failed: {}", msg);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, String> fault = new LinkedHashMap<>();
        fault.put("detail", msg);
        fault.put("reason", "Operation Failed");
        body.put("fault", fault);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    private String buildRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String query = request.getQueryString();
        return (query != null && !query.isEmpty()) ? uri + "?" + query : uri;
    }

    private Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames != null && headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            // We avoid emitting credential headers (Authorization, cookies, session and token headers)
            // in full.
            headers.put(name, SANITIZER.sanitizeHeader(name, request.getHeader(name)));
        }
        return headers;
    }

    /**
     * Prefer the cached request body when the request is a CachedBodyRequestWrapper.
     */
    private String getRequestBody(HttpServletRequest request) {
        if (request instanceof CachedBodyRequestWrapper) {
            byte[] cachedBody = ((CachedBodyRequestWrapper) request).getCachedBody();
            if (cachedBody.length == 0) {
                return "";
            }
            return new String(cachedBody, StandardCharsets.UTF_8);
        }

        long contentLength = request.getContentLengthLong();
        if (contentLength <= 0) {
            return "";
        }

        return "[BODY_UNAVAILABLE: request body not cached]";
    }

    /**
     * Truncate string to maxLen characters (size only, no sensitive masking).
     */
    private String truncate(String s, int maxLen) {
        if (s == null) {
            return "null";
        }
        if (maxLen <= 0) {
            return s;
        }
        if (s.length() <= maxLen) {
            return s;
        }
        return s.substring(0, maxLen) + "...[TRUNCATED len=" + s.length() + ", max=" + maxLen + "]";
    }

    private <T extends Throwable> T findCause(Throwable e, Class<T> type) {
        Throwable current = e;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current.getCause();
        }
        return null;
    }
}
