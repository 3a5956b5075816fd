/*
 * Manages tags through list, create, fetch and delete. Each operation takes the current account
 * from the request context and delegates to the tag service. Create answers 201 with the new tag,
 * and delete answers 204 with no body.
 */
package org.fenlario.adapter.api.tag;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.tag.OvirtTagService;
import org.fenlario.adapter.service.tag.dto.OvirtTagDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * oVirt 全局标签接口。
 */
@RestController
public class OvirtTagsController {

    private final OvirtTagService tagService;

    public OvirtTagsController(OvirtTagService tagService) {
        this.tagService = tagService;
    }

    @GetMapping(value = "/ovirt-engine/api/tags", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtTagDtos.TagListResponse listTags(
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        // The case_sensitive parameter is bound but not forwarded. The service takes max before
        // search, the reverse of the network and storage calls.
        return tagService.listGlobalTags(RequestContext.currentAccountUuid(), max, search);
    }

    @PostMapping(value = "/ovirt-engine/api/tags",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtTagDtos.Tag> createTag(
            @RequestBody OvirtTagDtos.CreateTagRequest request) {
        // The request body is bound only from JSON, because this mapping consumes application/json
        // alone.
        OvirtTagDtos.Tag created = tagService.createGlobalTag(RequestContext.currentAccountUuid(), request);
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @GetMapping(value = "/ovirt-engine/api/tags/{tagId}", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtTagDtos.Tag getTag(@PathVariable("tagId") String tagId) {
        // The tag id from the path is forwarded unchanged, after the account.
        return tagService.getTag(RequestContext.currentAccountUuid(), tagId);
    }

    /**
     * No produces list is set, because the response has no body.
     */
    @DeleteMapping("/ovirt-engine/api/tags/{tagId}")
    public ResponseEntity<Void> deleteTag(@PathVariable("tagId") String tagId) {
        tagService.deleteGlobalTag(RequestContext.currentAccountUuid(), tagId);
        // Success returns 204 No Content; failures from the service propagate without translation
        // here.
        return ResponseEntity.noContent().build();
    }
}
