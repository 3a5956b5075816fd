/*
 * Around advice that times each method of classes under the API package and logs one info line per
 * call, whether it returns or throws. It takes the method, URI and sanitized Authorization header
 * from the current servlet request when there is one. The argument text is passed through the
 * sanitizer and its length capped from the logging properties.
 */
package org.fenlario.adapter.aspect;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.fenlario.adapter.config.ApiLoggingProperties;
import org.fenlario.adapter.utils.logging.LogSanitizer;

/**
 * Logs every API controller call: the request line, the sanitized Authorization header and
 * arguments, the outcome and the time taken.
 */
@Aspect
public class ApiLoggingAspect {
    private static final Logger log = LoggerFactory.getLogger(ApiLoggingAspect.class);

    private final ApiLoggingProperties properties;
    private final LogSanitizer logSanitizer;

    public ApiLoggingAspect(ApiLoggingProperties properties, LogSanitizer logSanitizer) {
        this.properties = properties;
        this.logSanitizer = logSanitizer;
    }

    @Around("within(org.fenlario.adapter.api..*)")
    public Object logApiCall(ProceedingJoinPoint joinPoint) throws Throwable {
        String request = "";
        // Outside a servlet request, for example on a background thread, the request part stays an
        // empty string.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest http = attributes.getRequest();
            request = http.getMethod() + " " + http.getRequestURI() + " authorization="
                    + logSanitizer.sanitizeHeader("authorization", http.getHeader("Authorization"));
        }
        String args = logSanitizer.sanitizeText(Arrays.toString(joinPoint.getArgs()));
        // The sanitized text is cut at maxCachedBodyBytes characters and marked with "...". With a
        // limit of 20000, a 25000-character argument list logs its first 20000 characters.
        if (args.length() > properties.getMaxCachedBodyBytes()) {
            args = args.substring(0, properties.getMaxCachedBodyBytes()) + "...";
        }
        long start = System.currentTimeMillis();
        try {
            Object result = joinPoint.proceed();
            log.info("API {} {} args={} ok in {} ms", request, joinPoint.getSignature().toShortString(), args,
                    System.currentTimeMillis() - start);
            return result;
        } catch (Throwable t) {
            log.info("API {} {} args={} failed in {} ms: {}", request, joinPoint.getSignature().toShortString(), args,
                    System.currentTimeMillis() - start, t.toString());
            throw t;
        }
    }
}
