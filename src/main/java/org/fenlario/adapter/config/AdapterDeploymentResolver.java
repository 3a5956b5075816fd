/*
 * Picks the host address handed out to clients, preferring configured values and falling back to
 * what the current servlet request shows. resolveExternalAddress and resolveImageTransferAddress
 * each walk a priority list and trim configured values, and both end in resolveRequestAddress when
 * nothing else applies. The image-transfer path logs each candidate and the request details on
 * every call through logAndReturnImageTransferAddress, which returns its input unchanged. The
 * class holds only the two property objects, so it keeps no per-request state.
 */
package org.fenlario.adapter.config;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AdapterDeploymentResolver {
    private static final Logger log = LoggerFactory.getLogger(AdapterDeploymentResolver.class);

    private final AdapterDeploymentProperties deploymentProperties;
    private final AdapterImageTransferProperties imageTransferProperties;

    public AdapterDeploymentResolver(AdapterDeploymentProperties deploymentProperties,
                                     AdapterImageTransferProperties imageTransferProperties) {
        this.deploymentProperties = deploymentProperties;
        this.imageTransferProperties = imageTransferProperties;
    }

    /**
     * The order is external-address, then ha-vip, then the request. The request value is not
     * checked further, so it can still be a loopback name.
     */
    public String resolveExternalAddress(HttpServletRequest request) {
        if (StringUtils.hasText(deploymentProperties.getExternalAddress())) {
            return deploymentProperties.getExternalAddress().trim();
        }
        if (StringUtils.hasText(deploymentProperties.getHaVip())) {
            return deploymentProperties.getHaVip().trim();
        }
        return resolveRequestAddress(request);
    }

    /**
     * The image-transfer setting outranks the deployment-level one. After both, the request's
     * local address is used only if it is usable; for example, a request on a loopback connection
     * skips it and falls through to the server name.
     */
    public String resolveImageTransferAddress(HttpServletRequest request) {
        if (StringUtils.hasText(imageTransferProperties.getAddress())) {
            return logAndReturnImageTransferAddress(request, imageTransferProperties.getAddress().trim(), "adapter.image-transfer.address");
        }
        if (StringUtils.hasText(deploymentProperties.getImageTransferAddress())) {
            return logAndReturnImageTransferAddress(request, deploymentProperties.getImageTransferAddress().trim(), "adapter.deployment.image-transfer-address");
        }
        String localAddress = request.getLocalAddr();
        if (isUsableAddress(localAddress)) {
            return logAndReturnImageTransferAddress(request, localAddress, "request.localAddr");
        }
        return logAndReturnImageTransferAddress(request, resolveRequestAddress(request), "request.serverName");
    }

    /**
     * The server name comes from the host the client addressed. If it is blank or loopback, the
     * local address is returned instead, even when that address is also loopback or null.
     */
    private String resolveRequestAddress(HttpServletRequest request) {
        String host = request.getServerName();
        if (!isUsableAddress(host)) {
            host = request.getLocalAddr();
        }
        return host;
    }

    /**
     * Logs at info level on every resolution and writes one line per call. Configured values
     * appear trimmed, or empty when unset.
     */
    private String logAndReturnImageTransferAddress(HttpServletRequest request,
                                                    String address,
                                                    String source) {
        log.info("Resolved image transfer address: selected={} source={} request.serverName={} request.localAddr={} request.localName={} request.localPort={} request.remoteAddr={} request.remoteHost={} request.remotePort={} hostHeader={} xForwardedHost={} xForwardedFor={} configuredImageTransferAddress={} legacyDeploymentImageTransferAddress={} deploymentExternalAddress={} deploymentHaVip={}",
                address,
                source,
                request.getServerName(),
                request.getLocalAddr(),
                request.getLocalName(),
                request.getLocalPort(),
                request.getRemoteAddr(),
                request.getRemoteHost(),
                request.getRemotePort(),
                request.getHeader("Host"),
                request.getHeader("X-Forwarded-Host"),
                request.getHeader("X-Forwarded-For"),
                safeValue(imageTransferProperties.getAddress()),
                safeValue(deploymentProperties.getImageTransferAddress()),
                safeValue(deploymentProperties.getExternalAddress()),
                safeValue(deploymentProperties.getHaVip()));
        return address;
    }

    private String safeValue(String value) {
        return StringUtils.hasText(value) ? value.trim() : "";
    }

    /**
     * Rejects blank values and the listed loopback and wildcard forms. The comparisons are exact,
     * except that localhost ignores letter case, so any other loopback spelling or other address
     * in the loopback range passes.
     */
    private boolean isUsableAddress(String value) {
        return StringUtils.hasText(value)
                && !"localhost".equalsIgnoreCase(value)
                && !"127.0.0.1".equals(value)
                && !"0.0.0.0".equals(value)
                && !"::1".equals(value)
                && !"0:0:0:0:0:0:0:1".equals(value);
    }
}
