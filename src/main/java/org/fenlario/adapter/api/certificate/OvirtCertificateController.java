/*
 * Returns a certificate in PEM form as a plain string, taken unchanged from PemCertificateService;
 * no request context is read.
 */
package org.fenlario.adapter.api.certificate;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.certificate.PemCertificateService;

/**
 * oVirt 证书/PKI API 控制器
 * <p>
 * GET /ovirt-engine/services/pki-resource
 */
@RestController
public class OvirtCertificateController {

    private final PemCertificateService pemCertificateService;

    public OvirtCertificateController(PemCertificateService pemCertificateService) {
        this.pemCertificateService = pemCertificateService;
    }

    /**
     * 获取 PKI 资源（返回 PEM 格式证书）
     */
    @GetMapping(value = "/ovirt-engine/services/pki-resource",
                produces = {MediaType.TEXT_PLAIN_VALUE, MediaType.APPLICATION_JSON_VALUE, "*/*"})
    public String getPkiResource() {
        return pemCertificateService.getCertificatePem();
    }

}
