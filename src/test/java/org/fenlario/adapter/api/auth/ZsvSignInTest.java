/*
 * Extends ApiTestSupport directly, so it starts its own PlatformServer and gets a separate
 * application context. A temporary zstack properties file sets deploy_mode=zsv, and its path is
 * passed to the application. A spy on the retry executor checks that sign-in ran the zsv SDK's
 * login action with the zsv config.
 */
package org.fenlario.adapter.api.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.fenlario.adapter.ApiTestSupport;
import org.fenlario.adapter.zstack.ZStackApiRetryExecutor;
import org.fenlario.stub.platform.PlatformServer;

/**
 * With deploy_mode zsv in zstack.properties, sign-in goes through the zsv SDK.
 */
class ZsvSignInTest extends ApiTestSupport {

    /**
     * Static because it is started in the static property-source method and stopped in AfterAll.
     */
    static PlatformServer platform;

    /**
     * The spy wraps the real bean, so calls still reach the platform and are also recorded.
     */
    @SpyBean
    ZStackApiRetryExecutor apiRetryExecutor;

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS choose a free port, and the server must be running before
        // platform::port is read.
        platform = PlatformServer.start("127.0.0.1", 0, Path.of("stubs/platform/seed.json"));
        Path zstackProperties = Files.writeString(Files.createTempFile("zstack", ".properties"), "deploy_mode=zsv\n");
        // The file is deleted only when the JVM exits, not when this class finishes.
        zstackProperties.toFile().deleteOnExit();
        registry.add("zstack.port", platform::port);
        registry.add("adapter.deployment.zstack-config-path", zstackProperties::toString);
    }

    @AfterAll
    static void stopPlatform() {
        platform.stop();
    }

    @Test
    void signInGoesThroughTheZsvSdk() throws Exception {
        HttpResponse<String> response = get("/ovirt-engine/sso/oauth/token?grant_type=password&username=admin@internal&password=password",
                "application/json");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"access_token\"");
        // verify without a count means exactly one call whose arguments are of these two zsv SDK
        // types.
        verify(apiRetryExecutor).execute(any(org.fenlario.sdk.zsv.LogInByAccountAction.class), any(org.fenlario.sdk.zsv.ZSConfig.class));
    }
}
