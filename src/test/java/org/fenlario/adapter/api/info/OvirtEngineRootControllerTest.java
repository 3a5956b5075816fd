/*
 * Checks the adapter's unauthenticated entry points over HTTPS: the welcome redirect, the API root
 * in JSON and XML, slash normalization, and that the served CA certificate verifies the server.
 */
package org.fenlario.adapter.api.info;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.fenlario.adapter.ApiTestSupport;

class OvirtEngineRootControllerTest extends ApiTestSupport {

    @Test
    void welcomeRedirectsToTheEngine() throws Exception {
        HttpResponse<String> response = get("/", "*/*");
        assertThat(response.statusCode()).isEqualTo(302);
        // The redirect targets the engine path on the same loopback host and test port.
        assertThat(response.headers().firstValue("Location")).hasValue("https://127.0.0.1:" + port + "/ovirt-engine/");
    }

    @Test
    void anonymousRootAnswersJsonAndXml() throws Exception {
        HttpResponse<String> json = get("/ovirt-engine/api", "application/json");
        assertThat(json.statusCode()).isEqualTo(200);
        // An anonymous caller gets product info and an empty link list.
        assertThat(json.body()).contains("\"product_info\"").contains("\"link\":[]");

        HttpResponse<String> xml = get("/ovirt-engine/api", "application/xml");
        assertThat(xml.body()).contains("<api>").contains("<product_info>");
    }

    @Test
    void repeatedAndTrailingSlashesReachTheSameHandler() throws Exception {
        // Doubled slashes and a trailing slash still reach the API root.
        assertThat(get("//ovirt-engine//api/", "application/json").body()).contains("\"product_info\"");
    }

    @Test
    void servedCaCertificateVerifiesTheServerCertificate() throws Exception {
        String pem = get("/ovirt-engine/services/pki-resource?resource=ca-certificate&format=X509-PEM-CA", "*/*").body();
        assertThat(pem).startsWith("-----BEGIN CERTIFICATE-----");

        // A client built to trust the downloaded PEM gets 200 from the API.
        HttpResponse<String> response = clientTrusting(pem).send(
                HttpRequest.newBuilder(uri("/ovirt-engine/api")).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
    }
}
