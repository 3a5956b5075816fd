/*
 * Drives the tag endpoints over HTTP: creating, listing, searching, reading and deleting tags, and
 * assigning them to VMs by name, id or href. Every tag is made through createTag, which records
 * its id in created. The AfterEach method then deletes those tags, even when an assertion failed
 * midway. Names get a random suffix from unique, so tests and repeated runs do not collide on a
 * name.
 */
package org.fenlario.adapter.api.tag;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.fenlario.adapter.PlatformApiTestSupport;

/**
 * Platform tags and the tags of a VM through the running adapter against the platform stand-in.
 * Each test creates its own tags and deletes them (with their assignments) afterwards.
 */
class TagsApiTest extends PlatformApiTestSupport {

    /**
     * Ids of VMs expected to exist before the tests run; tags are assigned to them and leave only
     * when the tag itself is deleted.
     */
    private static final String VM_STOPPED = "68be161b-7b5f-4f26-b0da-5e1adfc21496";
    private static final String VM_PAUSED = "c450181d-3390-422d-9c33-cf61fb93f2b4";
    /**
     * The id that every created tag reports as its parent; deleting it is refused with 400.
     */
    private static final String ROOT = "00000000-0000-0000-0000-000000000000";

    /**
     * Ids of the tags made in the current test; JUnit creates a new instance for each test method,
     * so this list starts empty each time.
     */
    private final List<String> created = new ArrayList<>();

    @AfterEach
    void deleteCreatedTags() throws Exception {
        // The responses are not checked, so a tag the test has already deleted, which now answers
        // 404, does not fail the cleanup.
        for (String id : created) {
            signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/tags/" + id)).DELETE());
        }
    }

    private JsonNode createTag(String name) throws Exception {
        // The description is always "d " plus the name, and the by-id read checks exactly that.
        HttpResponse<String> response = post("/ovirt-engine/api/tags", "{\"name\":\"" + name + "\",\"description\":\"d " + name + "\"}");
        assertThat(response.statusCode()).isEqualTo(201);
        JsonNode tag = JSON.readTree(response.body());
        // The id is recorded before the caller's assertions run, so cleanup covers the tag even if
        // the test fails later.
        created.add(tag.path("id").asText());
        return tag;
    }

    private static String unique(String prefix) {
        // Takes eight characters of a random UUID: unique("alpha") gives "alpha-" followed by
        // eight hex digits.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static List<String> names(JsonNode list) {
        List<String> names = new ArrayList<>();
        // A response without a tag array yields an empty list rather than an error, because path
        // returns a missing node that has no elements.
        list.path("tag").forEach(t -> names.add(t.path("name").asText()));
        return names;
    }

    @Test
    void createdTagsAreListedSearchedAndFoundById() throws Exception {
        JsonNode alpha = createTag(unique("alpha"));
        String beta = createTag(unique("beta")).path("name").asText();

        List<String> all = names(getJson("/ovirt-engine/api/tags"));
        // production is a tag present before the test runs, and root is expected to be last in the
        // full list.
        assertThat(all).contains(alpha.path("name").asText(), beta, "production");
        assertThat(all.get(all.size() - 1)).isEqualTo("root");
        // Encodes name=<name> so that the '=' reaches the server as %3D inside the search
        // parameter.
        String search = URLEncoder.encode("name=" + alpha.path("name").asText(), StandardCharsets.UTF_8);
        assertThat(names(getJson("/ovirt-engine/api/tags?search=" + search))).containsExactly(alpha.path("name").asText());
        assertThat(getJson("/ovirt-engine/api/tags?max=1").path("tag")).hasSize(1);

        JsonNode found = getJson("/ovirt-engine/api/tags/" + alpha.path("id").asText());
        assertThat(found.path("name").asText()).isEqualTo(alpha.path("name").asText());
        assertThat(found.path("description").asText()).isEqualTo("d " + alpha.path("name").asText());
        assertThat(found.path("parent").path("id").asText()).isEqualTo(ROOT);
    }

    @Test
    void deletedTagIsGoneWithItsAssignments() throws Exception {
        JsonNode tag = createTag(unique("gone"));
        String id = tag.path("id").asText();
        // The tag is assigned first so the test can check that deleting the tag also drops it from
        // the VM's tags.
        assertThat(post("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags", "{\"id\":\"" + id + "\"}").statusCode()).isEqualTo(201);

        HttpResponse<String> deleted = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/tags/" + id)).DELETE());
        assertThat(deleted.statusCode()).isEqualTo(204);
        assertThat(signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/tags/" + id))).statusCode()).isEqualTo(404);
        assertThat(names(getJson("/ovirt-engine/api/tags"))).doesNotContain(tag.path("name").asText());
        assertThat(names(getJson("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags"))).doesNotContain(tag.path("name").asText());
    }

    @Test
    void tagAssignedToAVmIsAmongTheVmsTags() throws Exception {
        String mine = createTag(unique("mine")).path("name").asText();
        String other = createTag(unique("other")).path("name").asText();

        HttpResponse<String> assigned = post("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags", "{\"name\":\"" + mine + "\"}");
        assertThat(assigned.statusCode()).isEqualTo(201);
        assertThat(JSON.readTree(assigned.body()).path("vm").path("id").asText()).isEqualTo(VM_STOPPED);
        // Assigning the same name a second time still answers 201, but the VM's tag list below
        // holds the tag only once.
        assertThat(post("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags", "{\"name\":\"" + mine + "\"}").statusCode()).isEqualTo(201);

        List<String> vmTags = names(getJson("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags"));
        // backup and bootMode::UEFI are tags the VM already carries; other is created but never
        // assigned.
        assertThat(vmTags).containsOnlyOnce(mine).contains("backup", "bootMode::UEFI").doesNotContain(other);
    }

    @Test
    void tagVmsAreTheVmsThatCarryIt() throws Exception {
        String first = createTag(unique("first")).path("id").asText();
        String second = createTag(unique("second")).path("id").asText();
        post("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags", "{\"id\":\"" + first + "\"}");
        // The second tag is referenced by href alone and put on a different VM, so the first tag's
        // VM list must not include that VM.
        post("/ovirt-engine/api/vms/" + VM_PAUSED + "/tags", "{\"href\":\"/ovirt-engine/api/tags/" + second + "\"}");

        JsonNode vms = getJson("/ovirt-engine/api/tags/" + first + "/vms");
        assertThat(vms.path("vm")).hasSize(1);
        assertThat(vms.path("vm").get(0).path("id").asText()).isEqualTo(VM_STOPPED);
    }

    @Test
    void tagMistakesAreRefused() throws Exception {
        assertThat(post("/ovirt-engine/api/tags", "{\"description\":\"no name\"}").statusCode()).isEqualTo(400);
        assertThat(signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/tags/" + ROOT)).DELETE()).statusCode()).isEqualTo(400);
        String unknown = UUID.randomUUID().toString();
        assertThat(signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/tags/" + unknown))).statusCode()).isEqualTo(404);
        assertThat(signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/tags/" + unknown)).DELETE()).statusCode()).isEqualTo(404);
        // Assigning a tag name that does not exist is refused with 404, not 400.
        assertThat(post("/ovirt-engine/api/vms/" + VM_STOPPED + "/tags", "{\"name\":\"" + unique("unknown") + "\"}").statusCode())
                .isEqualTo(404);
    }
}
