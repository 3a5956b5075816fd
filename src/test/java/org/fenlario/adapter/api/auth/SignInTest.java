/*
 * Drives the token endpoint, session refresh and API root through the running application, using
 * the seeded account. withToken sends a caller-chosen token, while the base class's signedIn
 * always signs in afresh. The captured console output lets one test check what the error log
 * holds.
 */
package org.fenlario.adapter.api.auth;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.fenlario.adapter.PlatformApiTestSupport;

/**
 * Sign-in through the running adapter against the platform stand-in.
 */
@ExtendWith(OutputCaptureExtension.class)
class SignInTest extends PlatformApiTestSupport {

    /**
     * Sets the Accept header unconditionally, so a caller cannot ask for anything other than JSON
     * here.
     */
    HttpResponse<String> withToken(HttpRequest.Builder request, String token) throws Exception {
        return send(request.header("Authorization", "Bearer " + token).header("Accept", "application/json"));
    }

    @Test
    void passwordGrantByFormAndQueryGivesAPlatformSession() throws Exception {
        HttpResponse<String> byForm = tokenByForm("grant_type=password&scope=ovirt-app-api&username=admin%40internal&password=password");
        assertThat(byForm.statusCode()).isEqualTo(200);
        assertThat(JSON.readTree(byForm.body()).path("token_type").asText()).isEqualTo("Bearer");
        // Tokens are expected to be exactly 32 lowercase hex characters.
        assertThat(signIn()).matches("[0-9a-f]{32}");
        // A GET with query parameters works as well, and so does a username without the @internal
        // suffix.
        HttpResponse<String> byQuery = get("/ovirt-engine/sso/oauth/token?grant_type=password&username=admin&password=password", "application/json");
        assertThat(byQuery.statusCode()).isEqualTo(200);
        assertThat(byQuery.body()).contains("\"access_token\"");
    }

    @Test
    void refusedSignInIsInvalidGrantAndOtherGrantsAreBadRequests() throws Exception {
        // A wrong password is 401 with invalid_grant, but an unsupported grant type or a missing
        // password is 400.
        HttpResponse<String> wrong = tokenByForm("grant_type=password&username=admin&password=wrong");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("invalid_grant");
        assertThat(tokenByForm("grant_type=client_credentials&username=admin&password=password").statusCode()).isEqualTo(400);
        assertThat(tokenByForm("grant_type=password&username=admin").statusCode()).isEqualTo(400);
    }

    @Test
    void aWrongMethodIsLoggedWithoutItsCredentials(CapturedOutput output) throws Exception {
        // Places a distinct secret in the query, the cookie, a custom header and the body, so a
        // failed check shows which of them reached the log.
        HttpResponse<String> wrong = send(HttpRequest.newBuilder(uri("/ovirt-engine/sso/oauth/token?password=query-secret"))
                .header("Cookie", "JSESSIONID=0123456789cookie-secret").header("X-Auth-Token", "0123456789header-secret")
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"password\":\"body-secret\"}")));
        assertThat(wrong.statusCode()).isEqualTo(405);
        // The 405 must be logged, yet no part of the request that carries credentials may appear
        // in the output.
        assertThat(output).contains("405 Method Not Supported").doesNotContain("query-secret")
                .doesNotContain("cookie-secret").doesNotContain("header-secret").doesNotContain("body-secret");
    }

    @Test
    void refreshRenewsTheSessionAndNeedsAToken() throws Exception {
        String token = signIn();
        HttpResponse<String> refreshed = withToken(HttpRequest.newBuilder(uri("/ovirt-engine/api/sessions/refresh"))
                .POST(HttpRequest.BodyPublishers.noBody()), token);
        assertThat(refreshed.statusCode()).isEqualTo(200);
        // Refresh returns the same token rather than issuing a new one.
        assertThat(JSON.readTree(refreshed.body()).path("access_token").asText()).isEqualTo(token);

        HttpResponse<String> anonymous = send(HttpRequest.newBuilder(uri("/ovirt-engine/api/sessions/refresh"))
                .POST(HttpRequest.BodyPublishers.noBody()));
        // Refresh without an Authorization header is 401.
        assertThat(anonymous.statusCode()).isEqualTo(401);
    }

    @Test
    void apiRootWithATokenIsTheSignedInRootAndAnUnknownTokenIsRefused() throws Exception {
        HttpResponse<String> root = withToken(HttpRequest.newBuilder(uri("/ovirt-engine/api")), signIn());
        assertThat(root.statusCode()).isEqualTo(200);
        // A link to the vms collection shows that this is the signed-in root.
        assertThat(root.body()).contains("\"href\":\"/ovirt-engine/api/vms\"");

        // A 32-character token that no sign-in in this test obtained must be refused with 401.
        HttpResponse<String> unknown = withToken(HttpRequest.newBuilder(uri("/ovirt-engine/api")), "0".repeat(32));
        assertThat(unknown.statusCode()).isEqualTo(401);
    }
}
