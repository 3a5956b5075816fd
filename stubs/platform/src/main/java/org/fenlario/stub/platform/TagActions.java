// Stand-in for the platform management server: the tag actions (tag patterns, user tags on VMs, deleting tags).
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.fenlario.stub.platform.PlatformServer.MAPPER;

/** Creates simple tag patterns, attaches them to VMs as user tags, and deletes patterns or single tags. */
final class TagActions {

    private TagActions() {
    }

    static void install(PlatformServer server) {
        Inventory inventory = server.inventory;
        server.register("CreateTagAction", (body, session) -> createTag(inventory, body));
        server.register("AttachTagToResourcesAction", (body, session) -> attach(inventory, body));
        server.register("DeleteTagAction", (body, session) -> delete(inventory, body.path("uuid").asText()));
    }

    private static ObjectNode createTag(Inventory inventory, JsonNode body) {
        if (!"simple".equals(body.path("type").asText("simple"))) {
            // Only the simple pattern type is accepted in this stub, and a request with no type
            // counts as simple; the platform also accepts other tag pattern types.
            throw new PlatformServer.ApiException("SYS.1007", "unsupported tag type " + body.path("type").asText());
        }
        String name = body.path("name").asText("");
        if (name.isBlank()) {
            throw new PlatformServer.ApiException("SYS.1007", "tag name is required");
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        ObjectNode pattern = MAPPER.createObjectNode();
        pattern.put("uuid", Inventory.newUuid()).put("name", name).put("value", body.path("value").asText(name))
                .put("description", body.path("description").asText(null)).put("color", body.path("color").asText(null))
                .put("type", "simple").put("createDate", now).put("lastOpDate", now);
        inventory.list("TagPattern").add(pattern);
        ObjectNode result = MAPPER.createObjectNode();
        result.set("inventory", pattern);
        return result;
    }

    // Each VM gets one user tag of the pattern; a VM that already has it keeps its tag.
    private static ObjectNode attach(Inventory inventory, JsonNode body) {
        String patternUuid = body.path("tagUuid").asText();
        ObjectNode pattern = inventory.list("TagPattern").stream().filter(p -> patternUuid.equals(p.path("uuid").asText()))
                .findFirst().orElseThrow(() -> new PlatformServer.ApiException("SYS.1002", "tag " + patternUuid + " not found"));
        for (JsonNode resource : body.path("resourceUuids")) {
            String resourceUuid = resource.asText();
            // Only VM instances can carry user tags in this stub, and every new tag is given the
            // resource type VmInstanceVO; the platform also attaches user tags to many other
            // resource types.
            if (inventory.select("VmInstance", List.of("uuid=" + resourceUuid)).isEmpty()) {
                throw new PlatformServer.ApiException("SYS.1002", "resource " + resourceUuid + " not found");
            }
            if (!inventory.select("UserTag", List.of("resourceUuid=" + resourceUuid, "tagPatternUuid=" + patternUuid)).isEmpty()) {
                continue;
            }
            String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            inventory.list("UserTag").add(MAPPER.createObjectNode().put("uuid", Inventory.newUuid()).put("resourceUuid", resourceUuid)
                    .put("resourceType", "VmInstanceVO").put("tag", pattern.path("value").asText())
                    .put("tagPatternUuid", patternUuid).put("type", "User").put("createDate", now).put("lastOpDate", now));
        }
        return MAPPER.createObjectNode();
    }

    // A pattern goes with its user tags; otherwise the uuid names a single user or system tag. Deleting is idempotent.
    private static ObjectNode delete(Inventory inventory, String uuid) {
        if (inventory.list("TagPattern").removeIf(p -> uuid.equals(p.path("uuid").asText()))) {
            inventory.list("UserTag").removeIf(t -> uuid.equals(t.path("tagPatternUuid").asText()));
        } else if (!inventory.list("UserTag").removeIf(t -> uuid.equals(t.path("uuid").asText()))) {
            inventory.list("SystemTag").removeIf(t -> uuid.equals(t.path("uuid").asText()));
        }
        return MAPPER.createObjectNode();
    }
}
