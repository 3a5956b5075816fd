/*
 * Turns ZStack tag patterns, user tags and system tags into oVirt-style tag objects, and creates,
 * attaches and deletes tags through the action service. Global tags come from one query for all
 * tag patterns. They are deduplicated by display name, sorted case-insensitively and followed by a
 * synthetic root tag, then filtered by an oVirt search string of OR groups of AND terms, then
 * paged. VM tags are looked up by the raw VM id decoded from its GUID with resource type
 * VmInstanceVO. Write operations first check existing inventories and need the action service only
 * when they must change something. Ids in a 32-hex form are rewritten to GUID form wherever tags
 * are matched or returned.
 */
package org.fenlario.adapter.service.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.snapshot.dto.OvirtSnapshotDtos;
import org.fenlario.adapter.service.tag.dto.OvirtTagDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.zstack.action.ZStackActionService;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.SystemTagInventory;
import org.fenlario.sdk.cloud.TagPatternInventory;
import org.fenlario.sdk.cloud.UserTagInventory;

@Service
public class OvirtTagService {
    /**
     * Fixed id of the synthetic root tag, which no query returns; getTag and deleteGlobalTag check
     * for it before querying, and rootTagRef uses it as the parent of every other tag built here.
     */
    public static final String ROOT_TAG_UUID = "00000000-0000-0000-0000-000000000000";
    private static final Logger log = LoggerFactory.getLogger(OvirtTagService.class);
    /**
     * Hrefs are this prefix plus a normalized id; tagIdFromHref takes the last path segment, so
     * such an href resolves back to the same id.
     */
    private static final String TAGS_HREF_PREFIX = "/ovirt-engine/api/tags/";
    private static final String ROOT_TAG_NAME = "root";
    /**
     * Resource type sent with every VM tag query and implied by the attach call, which receives
     * raw VM ids.
     */
    private static final String VM_RESOURCE_TYPE = "VmInstanceVO";
    private static final String USER_TAG_TYPE = "User";
    /**
     * matchesExpression reads group 1 as the field, group 2 as the operator and group 3 as the
     * value, which may be null.
     */
    private static final Pattern TAG_SEARCH_PATTERN = SearchExpressions.SEARCH_PATTERN;

    private final ZStackQueryService queryService;
    private final ZStackActionService actionService;

    @Autowired
    public OvirtTagService(ZStackQueryService zstackQueryService, ZStackActionService zstackActionService) {
        this.queryService = zstackQueryService;
        this.actionService = zstackActionService;
    }

    /**
     * With this constructor only reads work; attach, create and delete run their lookups and then
     * throw IllegalStateException if they reach a write.
     */
    public OvirtTagService(ZStackQueryService zstackQueryService) {
        this.queryService = zstackQueryService;
        this.actionService = null;
    }

    /**
     * Filtering runs before paging, so start and limit count only matching tags, and the root tag
     * can be filtered out like any other tag.
     */
    public OvirtTagDtos.TagListResponse listGlobalTags(String accountUuid, Integer max, String search) {
        PagingParams paging = PagingParams.of(max, search);
        List<OvirtTagDtos.Tag> tags = listAllGlobalTags(accountUuid);
        tags = filterTagsBySearch(tags, paging.getSearch());
        log.info("Listing global tags: search='{}', max={}, start={}, limit={}, totalBeforePaging={}",
                paging.getSearch(), max, paging.getStart(), paging.getLimit(), tags.size());
        if (paging.isPaginated()) {
            tags = pageTags(tags, paging.getStart(), paging.getLimit());
        }
        log.info("Global tags response size={}", tags.size());
        return new OvirtTagDtos.TagListResponse(tags);
    }

    /**
     * Returns the same list instance when the search is blank or there is nothing to filter.
     */
    private List<OvirtTagDtos.Tag> filterTagsBySearch(List<OvirtTagDtos.Tag> tags, String search) {
        if (!StringUtils.hasText(search) || tags == null || tags.isEmpty()) {
            return tags;
        }
        List<OvirtTagDtos.Tag> filtered = new ArrayList<>();
        for (OvirtTagDtos.Tag tag : tags) {
            if (matchesSearch(tag, search)) {
                filtered.add(tag);
            }
        }
        return filtered;
    }

    /**
     * A tag matches when every AND term in at least one OR group matches; for "name=a and id=b or
     * name=c", a tag named c matches even if its id is not b. No groups means everything matches.
     */
    private boolean matchesSearch(OvirtTagDtos.Tag tag, String search) {
        List<String> groups = SearchExpressions.splitOrGroups(search);
        if (groups.isEmpty()) {
            return true;
        }
        for (String group : groups) {
            boolean matchedGroup = true;
            for (String expression : SearchExpressions.splitAndTerms(group)) {
                if (!matchesExpression(tag, expression)) {
                    matchedGroup = false;
                    break;
                }
            }
            if (matchedGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unparsable expression or an unknown field makes the term false rather than skipping it,
     * so the whole AND group containing it cannot match.
     */
    private boolean matchesExpression(OvirtTagDtos.Tag tag, String expression) {
        Matcher matcher = TAG_SEARCH_PATTERN.matcher(expression);
        if (!matcher.matches()) {
            log.warn("Ignoring unsupported oVirt tag search expression: {}", expression);
            return false;
        }
        String field = matcher.group(1).trim().toLowerCase(Locale.ROOT);
        if (!"name".equals(field) && !"id".equals(field) && !"uuid".equals(field)
                && !"description".equals(field)) {
            log.warn("Ignoring unsupported oVirt tag search field: {}", field);
            return false;
        }
        String rawOp = matcher.group(2);
        String op = SearchExpressions.normalizeOperator(rawOp);
        // A missing value becomes the empty string; one pair of quotes is removed before
        // normalizeValue sees the raw operator.
        String value = SearchExpressions.normalizeValue(rawOp, unquote(matcher.group(3) != null ? matcher.group(3).trim() : ""));
        return matchesWithOperator(tagFieldValue(tag, field), op, value);
    }

    /**
     * "id" and "uuid" both read the id; the only other accepted field left here is "name", which
     * falls through to the name.
     */
    private String tagFieldValue(OvirtTagDtos.Tag tag, String field) {
        if ("id".equals(field) || "uuid".equals(field)) {
            return tag.getId();
        }
        if ("description".equals(field)) {
            return tag.getDescription();
        }
        return tag.getName();
    }

    private boolean matchesWithOperator(String actual, String op, String expected) {
        return SearchExpressions.matches(actual, op, expected);
    }

    private boolean matchesValue(String actual, String expected) {
        return SearchExpressions.valueMatches(actual, expected);
    }

    /**
     * Removes one pair of matching quotes only when the string is longer than one character:
     * "\"web\"" becomes web, while a lone quote or mismatched quotes stay as given.
     */
    private String unquote(String value) {
        String unquoted = value != null ? value : "";
        if (unquoted.length() > 1 && ((unquoted.startsWith("\"") && unquoted.endsWith("\""))
                || (unquoted.startsWith("'") && unquoted.endsWith("'")))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted;
    }

    /**
     * Compares against ids built by toGlobalTag, which are normalized, so a 32-hex id must be
     * given in that normalized form to be found.
     */
    public OvirtTagDtos.Tag getTag(String accountUuid, String tagId) {
        if (ROOT_TAG_UUID.equals(tagId)) {
            return rootTag();
        }
        for (OvirtTagDtos.Tag tag : fetchGlobalTags(accountUuid)) {
            if (tag.getId().equals(tagId)) {
                return tag;
            }
        }
        throw new ResourceNotFoundException("Tag not found: " + tagId);
    }

    /**
     * Passing no VM GUID makes each tag use a global href and the tag name as its description.
     */
    public List<OvirtTagDtos.Tag> listResourceTags(String accountUuid, String resourceUuid, String resourceType) {
        return queryResourceTags(accountUuid, resourceUuid, resourceType, null);
    }

    /**
     * Blank id or type returns an empty list without querying; results are deduplicated and sorted
     * by toResourceTags.
     */
    public List<OvirtTagDtos.Tag> queryResourceTags(String accountUuid, String resourceUuid, String resourceType, String vmIdGuid) {
        if (!StringUtils.hasText(resourceUuid) || !StringUtils.hasText(resourceType)) {
            log.info("Skipping resource tag query because resourceUuid/resourceType is blank: resourceUuid='{}', resourceType='{}', vmIdGuid='{}'",
                    resourceUuid, resourceType, vmIdGuid);
            return Collections.emptyList();
        }
        List<String> conditions = Arrays.asList(
                "resourceUuid=" + resourceUuid,
                "resourceType=" + resourceType);
        log.info("Querying resource user tags: vmIdGuid='{}', resourceUuid='{}', resourceType='{}', conditions={}",
                vmIdGuid, resourceUuid, resourceType, conditions);
        List<UserTagInventory> tags = queryService.queryUserTags(accountUuid, conditions);
        log.info("Resource user tag query returned {} inventories for resourceUuid='{}'", tags.size(), resourceUuid);
        return toResourceTags(tags, vmIdGuid);
    }

    /**
     * System tags are added first, then user tags. Each query's failure is logged and skipped, so
     * the response can be partial. Any other exception, such as one from decoding the GUID, gives
     * an empty response instead of propagating.
     */
    public OvirtSnapshotDtos.TagListResponse listVmTags(String accountUuid, String vmIdGuid, Integer max) {
        try {
            String vmRawId = DiskGuidCodec.fromGuid(vmIdGuid);
            List<OvirtSnapshotDtos.Tag> allTags = new ArrayList<>();
            log.info("Listing VM tags: vmIdGuid='{}', vmRawId='{}', max={}", vmIdGuid, vmRawId, max);

            try {
                List<SystemTagInventory> systemTags = queryService.querySystemTags(accountUuid,
                        Arrays.asList("resourceUuid=" + vmRawId, "resourceType=" + VM_RESOURCE_TYPE));
                log.info("System tag query for vmIdGuid='{}' returned {} inventories", vmIdGuid, systemTags != null ? systemTags.size() : 0);
                if (systemTags != null) {
                    for (SystemTagInventory systemTag : systemTags) {
                        allTags.add(toSnapshotSystemTag(systemTag));
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to query system tags for VM {}: {}", vmIdGuid, e.getMessage());
            }

            try {
                List<UserTagInventory> userTags = queryService.queryUserTags(accountUuid,
                        Arrays.asList("resourceUuid=" + vmRawId, "resourceType=" + VM_RESOURCE_TYPE));
                log.info("User tag query for vmIdGuid='{}' returned {} inventories", vmIdGuid, userTags != null ? userTags.size() : 0);
                if (userTags != null) {
                    for (UserTagInventory userTag : userTags) {
                        allTags.add(toSnapshotUserTag(userTag));
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to query user tags for VM {}: {}", vmIdGuid, e.getMessage());
            }

            log.info("VM tag response for vmIdGuid='{}' contains {} total tags before max filter", vmIdGuid, allTags.size());
            // Because system tags come first, a small max can cut off every user tag.
            return new OvirtSnapshotDtos.TagListResponse(limitTags(allTags, max));
        } catch (Exception e) {
            log.error("Error listing tags for VM {}: {}", vmIdGuid, e.getMessage(), e);
            return new OvirtSnapshotDtos.TagListResponse();
        }
    }

    /**
     * Resolves the tag by id, href or name and returns the attached tag unchanged if the VM
     * already has one with the same id or name. Only otherwise is the action service required and
     * the attach performed. The result is rebuilt with the VM as owner and an href under that VM.
     */
    public OvirtTagDtos.Tag attachTagToVm(String accountUuid, String vmIdGuid, OvirtTagDtos.CreateTagRequest request) {
        String vmRawId = DiskGuidCodec.fromGuid(vmIdGuid);
        log.info(
                "Create VM tag request received: vmIdGuid='{}', vmRawId='{}', requestId='{}', requestHref='{}', requestName='{}'",
                vmIdGuid, vmRawId, request != null ? request.resolveId() : null,
                request != null ? request.resolveHref() : null, request != null ? request.resolveName() : null);
        TagPatternInventory resolvedInventory = resolveRequestedTag(accountUuid, request);
        OvirtTagDtos.Tag resolvedTag = toGlobalTag(resolvedInventory);
        String tagName = resolvedTag.getName();
        String tagPatternUuid = resolvedInventory.getUuid();
        log.info("Resolved VM tag request: vmIdGuid='{}', resolvedTagName='{}', resolvedTagId='{}', tagPatternUuid='{}'",
                vmIdGuid, tagName, resolvedTag.getId(), tagPatternUuid);

        // Existing tag ids pass through the same normalizeUuid as resolvedTag's id, so they
        // compare in the same form.
        for (OvirtTagDtos.Tag existingTag : queryResourceTags(accountUuid, vmRawId, VM_RESOURCE_TYPE, vmIdGuid)) {
            if (resolvedTag.getId().equals(existingTag.getId()) || tagName.equals(existingTag.getName())) {
                log.info("VM tag already attached: vmIdGuid='{}', existingTagId='{}', existingTagName='{}'",
                        vmIdGuid, existingTag.getId(), existingTag.getName());
                return existingTag;
            }
        }

        if (actionService == null) {
            throw new IllegalStateException("Action service is required to attach VM tags");
        }
        log.info("Attaching tag to VM: vmIdGuid='{}', vmRawId='{}', tagPatternUuid='{}', tagName='{}'",
                vmIdGuid, vmRawId, tagPatternUuid, tagName);
        actionService.attachTagToResources(accountUuid, tagPatternUuid, Collections.singletonList(vmRawId));
        log.info("Attach tag to VM completed: vmIdGuid='{}', vmRawId='{}', tagPatternUuid='{}', tagName='{}'",
                vmIdGuid, vmRawId, tagPatternUuid, tagName);
        return toVmTag(resolvedTag, vmIdGuid);
    }

    /**
     * Creation matches on name only: an existing pattern whose trimmed display name equals the
     * request name is returned instead of creating a duplicate. The description defaults to the
     * name, and the color is passed on as resolved.
     */
    public OvirtTagDtos.Tag createGlobalTag(String accountUuid, OvirtTagDtos.CreateTagRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("tag request body is required");
        }
        String tagName = trimToNull(request.resolveName());

        if (tagName == null) {
            throw new IllegalArgumentException("tag name is required");
        }

        for (TagPatternInventory existing : queryGlobalTagInventories(accountUuid)) {
            if (tagName.equals(tagDisplayName(existing))) {
                log.info("Global tag already exists: tagName='{}', tagPatternUuid='{}'", tagName,
                        existing != null ? existing.getUuid() : null);
                return toGlobalTag(existing);
            }
        }

        if (actionService == null) {
            throw new IllegalStateException("Action service is required to create global tags");
        }

        TagPatternInventory created = actionService.createPlatformTag(accountUuid,
                tagName,
                firstNonBlank(request.resolveDescription(), tagName),
                request.resolveColor());

        return toGlobalTag(created);
    }

    /**
     * Looks up the tag by its normalized id but deletes it by the inventory's raw uuid, which is
     * the form the action service receives.
     */
    public void deleteGlobalTag(String accountUuid, String tagId) {
        if (ROOT_TAG_UUID.equals(tagId)) {
            throw new IllegalArgumentException("root tag cannot be deleted");
        }
        TagPatternInventory resolved = null;
        for (TagPatternInventory tag : queryGlobalTagInventories(accountUuid)) {
            if (tagId.equals(normalizeUuid(tag != null ? tag.getUuid() : null))) {
                resolved = tag;
                break;
            }
        }

        if (resolved == null) {
            throw new ResourceNotFoundException("Tag not found: " + tagId);
        }

        if (actionService == null) {
            throw new IllegalStateException("Action service is required to delete global tags");
        }

        actionService.deleteTag(accountUuid, resolved.getUuid());
    }

    /**
     * The root tag is appended after the sorted list, so before filtering it is always last.
     */
    private List<OvirtTagDtos.Tag> listAllGlobalTags(String accountUuid) {
        List<OvirtTagDtos.Tag> tags = new ArrayList<>(fetchGlobalTags(accountUuid));
        tags.add(rootTag());
        return tags;
    }

    /**
     * Deduplicates by trimmed display name, keeping the first inventory in query order;
     * inventories with no usable name are dropped. An empty query result returns an immutable
     * empty list.
     */
    private List<OvirtTagDtos.Tag> fetchGlobalTags(String accountUuid) {
        List<TagPatternInventory> inventories = queryGlobalTagInventories(accountUuid);

        if (inventories == null || inventories.isEmpty()) {
            log.info("Global user tag query returned no inventories");
            return Collections.emptyList();
        }

        log.info("Global user tag query returned {} inventories", inventories.size());
        Map<String, OvirtTagDtos.Tag> byName = new LinkedHashMap<>();
        for (TagPatternInventory inventory : inventories) {
            String name = inventory != null ? trimToNull(tagDisplayName(inventory)) : null;
            if (name == null || byName.containsKey(name)) {
                continue;
            }
            byName.put(name, toGlobalTag(inventory));
        }

        List<OvirtTagDtos.Tag> tags = new ArrayList<>(byName.values());
        // Names are never null here, because null names were skipped while building the map.
        Collections.sort(tags, new Comparator<OvirtTagDtos.Tag>() {
            @Override
            public int compare(OvirtTagDtos.Tag left, OvirtTagDtos.Tag right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        return tags;
    }

    /**
     * Deduplicates by the user tag's text, not by pattern uuid, so two user tags with the same
     * text but different patterns yield one entry, the first one seen.
     */
    private List<OvirtTagDtos.Tag> toResourceTags(List<UserTagInventory> inventories, String vmIdGuid) {
        if (inventories == null || inventories.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, OvirtTagDtos.Tag> byName = new LinkedHashMap<>();
        for (UserTagInventory inventory : inventories) {
            String name = inventory != null ? trimToNull(inventory.getTag()) : null;
            if (name == null || byName.containsKey(name)) {
                continue;
            }
            byName.put(name, toResourceTag(inventory, vmIdGuid));
        }

        List<OvirtTagDtos.Tag> tags = new ArrayList<>(byName.values());
        Collections.sort(tags, new Comparator<OvirtTagDtos.Tag>() {
            @Override
            public int compare(OvirtTagDtos.Tag left, OvirtTagDtos.Tag right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        return tags;
    }

    /**
     * The id comes from the tagPatternUuid fallback chain and throws if none is found. With a VM
     * GUID, the tag gets the VM as owner, an href under that VM and an empty description.
     */
    private OvirtTagDtos.Tag toResourceTag(UserTagInventory inventory, String vmIdGuid) {
        String name = trimToNull(inventory != null ? inventory.getTag() : null);
        String id = normalizeUuid(tagPatternUuid(inventory));


        if (StringUtils.hasText(vmIdGuid)) {
            String vmHref = "/ovirt-engine/api/vms/" + vmIdGuid;
            OvirtTagDtos.TagRef vmRef = new OvirtTagDtos.TagRef(vmHref, vmIdGuid);
            String href = vmHref + "/tags/" + id;
            return new OvirtTagDtos.Tag(rootTagRef(), vmRef, name, "", href, id);
        }

        // Without a VM, the tag name doubles as the description
        return new OvirtTagDtos.Tag(rootTagRef(), name, name, TAGS_HREF_PREFIX + id, id);
    }

    /**
     * A blank description falls back to the name; normalizeUuid throws if the inventory or its
     * uuid is missing.
     */
    private OvirtTagDtos.Tag toGlobalTag(TagPatternInventory inventory) {
        String name = trimToNull(tagDisplayName(inventory));
        String description = trimToNull(inventory != null ? inventory.getDescription() : null);
        if (description == null) {
            description = name;
        }
        String id = normalizeUuid(inventory != null ? inventory.getUuid() : null);
        return new OvirtTagDtos.Tag(rootTagRef(), name, description, TAGS_HREF_PREFIX + id, id);
    }

    /**
     * Keeps the parent, name, description and id, and changes only the owner reference and the
     * href, which moves under the VM.
     */
    private OvirtTagDtos.Tag toVmTag(OvirtTagDtos.Tag tag, String vmIdGuid) {
        String vmHref = "/ovirt-engine/api/vms/" + vmIdGuid;
        OvirtTagDtos.TagRef vmRef = new OvirtTagDtos.TagRef(vmHref, vmIdGuid);
        return new OvirtTagDtos.Tag(tag.getParent(), vmRef, tag.getName(), tag.getDescription(),
                vmHref + "/tags/" + tag.getId(), tag.getId());
    }

    /**
     * The root has no parent, and its name doubles as its description.
     */
    private OvirtTagDtos.Tag rootTag() {
        return new OvirtTagDtos.Tag(null, ROOT_TAG_NAME, ROOT_TAG_NAME, TAGS_HREF_PREFIX + ROOT_TAG_UUID, ROOT_TAG_UUID);
    }

    private OvirtTagDtos.TagRef rootTagRef() {
        return new OvirtTagDtos.TagRef(TAGS_HREF_PREFIX + ROOT_TAG_UUID, ROOT_TAG_UUID);
    }

    /**
     * Precedence is the explicit id, then the last segment of the href, then the name. An id that
     * matches nothing throws not-found without falling back to the name. For example, href
     * "/ovirt-engine/api/tags/x1" gives id "x1", which must equal a normalized pattern uuid.
     */
    private TagPatternInventory resolveRequestedTag(String accountUuid, OvirtTagDtos.CreateTagRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("tag request body is required");
        }

        List<TagPatternInventory> tags = queryGlobalTagInventories(accountUuid);
        log.info(
                "Resolving requested tag inventory: requestId='{}', requestHref='{}', requestName='{}', candidateCount={}",
                request.resolveId(), request.resolveHref(), request.resolveName(), tags != null ? tags.size() : 0);
        String tagId = trimToNull(request.resolveId());

        if (tagId == null) {
            tagId = tagIdFromHref(trimToNull(request.resolveHref()));
        }

        if (tagId != null) {
            for (TagPatternInventory tag : tags) {
                if (tagId.equals(normalizeUuid(tag != null ? tag.getUuid() : null))) {
                    log.info("Resolved requested tag by id: requestTagId='{}', tagPatternUuid='{}', tagName='{}'",
                            tagId, tag != null ? tag.getUuid() : null, tagDisplayName(tag));
                    return tag;
                }
            }
            log.warn("Failed to resolve requested tag by id: requestTagId='{}'", tagId);
            throw new ResourceNotFoundException("Tag not found: " + tagId);
        }

        String tagName = trimToNull(request.resolveName());
        if (tagName != null) {
            for (TagPatternInventory tag : tags) {
                if (tagName.equals(tagDisplayName(tag))) {
                    log.info("Resolved requested tag by name: requestTagName='{}', tagPatternUuid='{}'",
                            tagName, tag != null ? tag.getUuid() : null);
                    return tag;
                }
            }
            log.warn("Failed to resolve requested tag by name: requestTagName='{}'", tagName);
            throw new ResourceNotFoundException("Tag not found: " + tagName);
        }

        throw new IllegalArgumentException("tag id or name is required");
    }

    /**
     * Every caller starts a fresh query, and nothing is cached between calls.
     */
    private List<TagPatternInventory> queryGlobalTagInventories(String accountUuid) {
        log.info("Querying global user tag inventories with no conditions");
        // Null conditions request every tag pattern visible to the account. A null result is
        // returned as an empty list.
        List<TagPatternInventory> inventories = queryService.queryTagPatterns(accountUuid, null);
        log.info("Global user tag inventory query completed: count={}",
                inventories != null ? inventories.size() : 0);
        return inventories != null ? inventories : Collections.emptyList();
    }

    /**
     * A non-blank name wins over the value; if both are blank the result is null, which
     * fetchGlobalTags treats as "skip".
     */
    private String tagDisplayName(TagPatternInventory inventory) {
        String name = trimToNull(inventory != null ? inventory.getName() : null);
        if (name != null) {
            return name;
        }
        return trimToNull(inventory != null ? inventory.getValue() : null);
    }

    /**
     * Tries the user tag's tagPatternUuid, then its nested pattern's uuid, then the user tag's own
     * uuid, and throws if all are blank. In listVmTags that exception is caught by the user-tag
     * query's handler, so one bad inventory drops every user tag.
     */
    private String tagPatternUuid(UserTagInventory inventory) {
        String patternUuid = inventory != null ? trimToNull(inventory.getTagPatternUuid()) : null;
        if (patternUuid != null) {
            return patternUuid;
        }
        if (inventory != null && inventory.getTagPattern() != null) {
            patternUuid = trimToNull(inventory.getTagPattern().getUuid());
            if (patternUuid != null) {
                return patternUuid;
            }
        }
        String inventoryUuid = inventory != null ? trimToNull(inventory.getUuid()) : null;
        if (inventoryUuid != null) {
            return inventoryUuid;
        }
        throw new IllegalArgumentException("tag pattern uuid is required");
    }

    /**
     * Dashes are removed only for the check. A value of exactly 32 hex digits is lowercased and
     * passed through DiskGuidCodec.toGuid, so dashed and undashed forms of the same uuid normalize
     * alike. Anything else, such as "root-tag", is returned trimmed but otherwise unchanged. A
     * blank value throws.
     */
    private String normalizeUuid(String rawUuid) {
        String value = trimToNull(rawUuid);
        if (value == null) {
            throw new IllegalArgumentException("tag uuid is required");
        }
        String compact = value.replace("-", "");
        if (compact.matches("[0-9a-fA-F]{32}")) {
            return DiskGuidCodec.toGuid(compact.toLowerCase());
        }
        return value;
    }

    /**
     * Returns null for a blank href, an href without a slash ("abc") or one ending in a slash
     * ("/tags/"); otherwise it returns the trimmed text after the last slash.
     */
    private String tagIdFromHref(String href) {
        if (!StringUtils.hasText(href)) {
            return null;
        }
        int index = href.lastIndexOf('/');
        if (index < 0 || index == href.length() - 1) {
            return null;
        }
        return trimToNull(href.substring(index + 1));
    }

    /**
     * Both arguments are trimmed, and the result is null only when both are blank.
     */
    private String firstNonBlank(String primary, String fallback) {
        String normalizedPrimary = trimToNull(primary);
        if (normalizedPrimary != null) {
            return normalizedPrimary;
        }
        return trimToNull(fallback);
    }

    /**
     * start is a zero-based offset. With 10 tags, start 8 and limit 5, from is 8 and to is min(10,
     * 13) = 10, giving 2 tags. A start of 10 or more gives an empty list, and a missing or
     * non-positive limit takes the rest. The sublist is copied, so the result does not depend on
     * the source list.
     */
    private List<OvirtTagDtos.Tag> pageTags(List<OvirtTagDtos.Tag> tags, Integer start, Integer limit) {
        int from = start != null && start > 0 ? start : 0;
        if (from >= tags.size()) {
            return Collections.emptyList();
        }
        int to = limit != null && limit > 0 ? Math.min(tags.size(), from + limit) : tags.size();
        return new ArrayList<>(tags.subList(from, to));
    }

    /**
     * A max of 3 on 5 tags gives the first 3; a null or non-positive max, or one not below the
     * size, returns the same list.
     */
    private List<OvirtSnapshotDtos.Tag> limitTags(List<OvirtSnapshotDtos.Tag> tags, Integer max) {
        if (max != null && max > 0 && max < tags.size()) {
            return new ArrayList<>(tags.subList(0, max));
        }
        return tags;
    }

    /**
     * The raw system tag uuid goes straight to DiskGuidCodec.toGuid without normalizeUuid's
     * checks; missing tag text becomes the empty string.
     */
    private OvirtSnapshotDtos.Tag toSnapshotSystemTag(SystemTagInventory systemTag) {
        String tagId = DiskGuidCodec.toGuid(systemTag.getUuid());
        String tagName = systemTag.getTag() != null ? systemTag.getTag() : "";
        return new OvirtSnapshotDtos.Tag(tagId, tagName, "");
    }

    /**
     * Unlike system tags, the id comes from the pattern uuid fallback chain and is normalized, so
     * it can throw for an inventory with no usable uuid.
     */
    private OvirtSnapshotDtos.Tag toSnapshotUserTag(UserTagInventory userTag) {
        String tagId = normalizeUuid(tagPatternUuid(userTag));
        String tagName = userTag.getTag() != null ? userTag.getTag() : "";
        return new OvirtSnapshotDtos.Tag(tagId, tagName, "");
    }

    /**
     * Null, empty and whitespace-only values become null; anything else is trimmed, so callers can
     * use a null check for "blank".
     */
    private String trimToNull(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        return value.trim();
    }
}
