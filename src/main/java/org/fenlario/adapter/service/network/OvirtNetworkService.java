/*
 * Serves oVirt-style vNIC profile and network listings by querying ZStack L3 networks and
 * reshaping each one into a DTO. Each public method decodes incoming GUIDs to raw uuids, builds
 * one ZQL string through buildZql, and maps each returned L3NetworkInventory with toVnicProfile or
 * toNetwork. The list methods then apply the optional search filter and paging. When a search is
 * present, paging moves from the backend query to paginate so that it counts only matching items;
 * without a search, the backend limit and offset do the paging alone. The only state is the
 * injected query service.
 */
package org.fenlario.adapter.service.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.network.dto.OvirtNetworkDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.L3NetworkInventory;

/**
 * Spring bean built through its single constructor, which supplies its only dependency.
 */
@Service
public class OvirtNetworkService {
    /**
     * matchesExpression reads group 1 as the field name, group 2 as the operator and group 3,
     * which may be absent, as the value.
     */
    private static final Pattern SEARCH_PATTERN = SearchExpressions.SEARCH_PATTERN;

    /**
     * Names and values spliced into the ZQL text by buildZql and criterion; changing one changes
     * every query this class sends.
     */
    private static final String L3_NETWORK_TYPE = "L3Network";
    private static final String CLUSTER_TYPE_PATH = "l2Network.cluster.type";
    private static final String UUID_FIELD = "uuid";
    private static final String PORT_GROUP_VO_TYPE = "PortGroupVO";
    private static final String PORT_GROUP_TAG = "portGroup::default";
    private static final String ZSTACK_CLUSTER_TYPE = "zstack";

    /**
     * Runs every ZQL string built here, scoped to the caller's account uuid.
     */
    private final ZStackQueryService queryService;

    public OvirtNetworkService(ZStackQueryService zstackQueryService) {
        this.queryService = zstackQueryService;
    }

    // --- VnicProfile APIs ---

    public OvirtNetworkDtos.VnicProfileListResponse listVnicProfiles(String accountUuid, String search, Integer max) {
        PagingParams paging = PagingParams.of(max, search);
        // hasSearch decides where paging happens. If the backend paged first, a match sitting on a
        // later backend page would never reach the filter.
        boolean hasSearch = StringUtils.hasText(paging.getSearch());
        // With a search, fetch everything and page in memory after filtering
        List<L3NetworkInventory> l3List = queryL3Networks(accountUuid, null,
                hasSearch ? null : paging.getStart(), hasSearch ? null : paging.getLimit());
        List<OvirtNetworkDtos.VnicProfile> items = new ArrayList<OvirtNetworkDtos.VnicProfile>();
        for (L3NetworkInventory l3 : l3List) {
            items.add(toVnicProfile(l3));
        }
        // Without a search, filterVnicProfiles hands back the same list, so the result is exactly
        // the backend page.
        items = filterVnicProfiles(items, paging.getSearch());
        // Example: with a search, start 10, limit 5 and 12 matches, paginate returns from 10 to
        // min(12, 15), so two profiles.
        return new OvirtNetworkDtos.VnicProfileListResponse(hasSearch ? paginate(items, paging.getStart(), paging.getLimit()) : items);
    }

    public OvirtNetworkDtos.VnicProfile findVnicProfile(String accountUuid, String profileIdGuid) {
        // Ids arrive in GUID form and are decoded to the raw uuid that the ZQL uuid criterion
        // compares.
        String rawId = DiskGuidCodec.fromGuid(profileIdGuid);
        List<L3NetworkInventory> l3List = queryL3Networks(accountUuid, rawId, null, null);
        // An empty result becomes ResourceNotFoundException rather than null. This includes a uuid
        // excluded as a default port group or lying outside a zstack cluster.
        if (l3List.isEmpty()) {
            throw new ResourceNotFoundException("vNIC profile not found: " + profileIdGuid);
        }
        // Only the first row is used.
        return toVnicProfile(l3List.get(0));
    }

    public OvirtNetworkDtos.VnicProfileListResponse listVnicProfilesOfNetwork(String accountUuid, String networkIdGuid, String search, Integer max) {
        PagingParams paging = PagingParams.of(max, search);
        // A network and its vNIC profile come from the same L3 network and share its id (see
        // toVnicProfile), so querying by the network uuid yields that network's profile.
        String rawNetworkUuid = DiskGuidCodec.fromGuid(networkIdGuid);
        List<L3NetworkInventory> l3List = queryL3Networks(accountUuid, rawNetworkUuid, null, null);
        List<OvirtNetworkDtos.VnicProfile> items = new ArrayList<OvirtNetworkDtos.VnicProfile>();
        for (L3NetworkInventory l3 : l3List) {
            items.add(toVnicProfile(l3));
        }
        items = filterVnicProfiles(items, paging.getSearch());
        // Paging is always done in memory here; the backend query gets no limit or offset.
        return new OvirtNetworkDtos.VnicProfileListResponse(paginate(items, paging.getStart(), paging.getLimit()));
    }

    // --- Network APIs ---

    public OvirtNetworkDtos.NetworkListResponse listNetworks(String accountUuid, String search, Integer max) {
        PagingParams paging = PagingParams.of(max, search);
        boolean hasSearch = StringUtils.hasText(paging.getSearch());
        // Same split as listVnicProfiles: the backend pages only when no search will filter
        // afterwards.
        List<L3NetworkInventory> l3List = queryL3Networks(accountUuid, null,
                hasSearch ? null : paging.getStart(), hasSearch ? null : paging.getLimit());
        List<OvirtNetworkDtos.Network> items = new ArrayList<OvirtNetworkDtos.Network>();
        for (L3NetworkInventory l3 : l3List) {
            items.add(toNetwork(l3));
        }
        items = filterNetworks(items, paging.getSearch());
        return new OvirtNetworkDtos.NetworkListResponse(hasSearch ? paginate(items, paging.getStart(), paging.getLimit()) : items);
    }

    public OvirtNetworkDtos.Network findNetwork(String accountUuid, String networkIdGuid) {
        String rawId = DiskGuidCodec.fromGuid(networkIdGuid);
        List<L3NetworkInventory> l3List = queryL3Networks(accountUuid, rawId, null, null);
        if (l3List.isEmpty()) {
            throw new ResourceNotFoundException("Network not found: " + networkIdGuid);
        }
        return toNetwork(l3List.get(0));
    }

    public OvirtNetworkDtos.NetworkListResponse listNetworksOfCluster(String accountUuid, String clusterIdGuid, String search, Integer max) {
        PagingParams paging = PagingParams.of(max, search);
        boolean hasSearch = StringUtils.hasText(paging.getSearch());
        // The cluster GUID is decoded and matched against l2Network.cluster.uuid in buildZql.
        String rawClusterUuid = DiskGuidCodec.fromGuid(clusterIdGuid);
        List<L3NetworkInventory> l3List = queryL3NetworksByCluster(accountUuid, rawClusterUuid,
                hasSearch ? null : paging.getStart(), hasSearch ? null : paging.getLimit());
        List<OvirtNetworkDtos.Network> items = new ArrayList<OvirtNetworkDtos.Network>();
        for (L3NetworkInventory l3 : l3List) {
            items.add(toNetwork(l3));
        }
        items = filterNetworks(items, paging.getSearch());
        return new OvirtNetworkDtos.NetworkListResponse(hasSearch ? paginate(items, paging.getStart(), paging.getLimit()) : items);
    }

    private List<OvirtNetworkDtos.VnicProfile> filterVnicProfiles(List<OvirtNetworkDtos.VnicProfile> items, String search) {
        // A blank search returns the input list itself, not a copy; a null or empty list also
        // passes straight through.
        if (!StringUtils.hasText(search) || items == null || items.isEmpty()) {
            return items;
        }
        List<OvirtNetworkDtos.VnicProfile> filtered = new ArrayList<OvirtNetworkDtos.VnicProfile>();
        for (OvirtNetworkDtos.VnicProfile item : items) {
            if (matchesVnicProfile(item, search)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Profiles use the same generic matcher as networks; fieldValue picks the getter by runtime
     * type.
     */
    private boolean matchesVnicProfile(OvirtNetworkDtos.VnicProfile item, String search) {
        return matchesSearch(item, search);
    }

    private List<OvirtNetworkDtos.Network> filterNetworks(List<OvirtNetworkDtos.Network> items, String search) {
        if (!StringUtils.hasText(search) || items == null || items.isEmpty()) {
            return items;
        }
        List<OvirtNetworkDtos.Network> filtered = new ArrayList<OvirtNetworkDtos.Network>();
        for (OvirtNetworkDtos.Network item : items) {
            if (matchesSearch(item, search)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    // Groups are OR-ed; expressions within a group are AND-ed
    private boolean matchesSearch(Object item, String search) {
        // No groups means everything matches. Groups are tried in order and the first whose terms
        // all match returns true; a failing term stops its group early.
        List<String> groups = SearchExpressions.splitOrGroups(search);
        if (groups.isEmpty()) {
            return true;
        }
        for (String group : groups) {
            boolean matchedGroup = true;
            for (String expression : SearchExpressions.splitAndTerms(group)) {
                if (!matchesExpression(item, expression)) {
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

    private boolean matchesExpression(Object item, String expression) {
        Matcher matcher = SEARCH_PATTERN.matcher(expression);
        // An expression the pattern cannot parse never matches, so its whole AND group fails
        // rather than the term being ignored.
        if (!matcher.matches()) {
            return false;
        }
        String field = matcher.group(1).trim().toLowerCase(Locale.ROOT);
        // Only these field names are searchable; any other, for example status=up, fails the
        // expression.
        if (!"name".equals(field)
                && !"id".equals(field)
                && !"uuid".equals(field)
                && !"network".equals(field)
                && !"net".equals(field)
                && !"vnic_profile".equals(field)
                && !"vnicprofile".equals(field)) {
            return false;
        }
        String rawOp = matcher.group(2);
        String op = SearchExpressions.normalizeOperator(rawOp);
        // Group 3 may be null when no value follows; it becomes "" before surrounding quotes are
        // stripped, and the value is then normalized together with the raw operator.
        String value = SearchExpressions.normalizeValue(rawOp, unquote(matcher.group(3) != null ? matcher.group(3).trim() : ""));
        return compareValues(fieldValue(item, field), op, value);
    }

    private String fieldValue(Object item, String field) {
        // id and uuid compare against the GUID form produced by DiskGuidCodec.toGuid, not the raw
        // ZStack uuid.
        if ("id".equals(field) || "uuid".equals(field)) {
            if (item instanceof OvirtNetworkDtos.VnicProfile) {
                return ((OvirtNetworkDtos.VnicProfile) item).getId();
            }
            if (item instanceof OvirtNetworkDtos.Network) {
                return ((OvirtNetworkDtos.Network) item).getId();
            }
        }
        // Every other accepted field name (name, network, net, vnic_profile, vnicprofile) compares
        // against the item's name.
        if (item instanceof OvirtNetworkDtos.VnicProfile) {
            return ((OvirtNetworkDtos.VnicProfile) item).getName();
        }
        if (item instanceof OvirtNetworkDtos.Network) {
            return ((OvirtNetworkDtos.Network) item).getName();
        }
        // Reached only for an item that is neither DTO type.
        return null;
    }

    private <T> List<T> paginate(List<T> items, Integer start, Integer limit) {
        // A missing or non-positive limit means no paging, and the list is returned unchanged.
        if (items == null || items.isEmpty() || limit == null || limit <= 0) {
            return items;
        }
        // Example: 25 items, start 20, limit 10 gives from 20 and to min(25, 30) = 25, so five
        // items; start 30 gives an empty list. The copy detaches the page from the source list.
        int from = start != null && start > 0 ? start : 0;
        if (from >= items.size()) {
            return new ArrayList<T>();
        }
        int to = Math.min(items.size(), from + limit);
        return new ArrayList<T>(items.subList(from, to));
    }

    private boolean compareValues(String actual, String op, String expected) {
        return SearchExpressions.matches(actual, op, expected);
    }

    private boolean matchesValue(String actual, String expected) {
        return SearchExpressions.valueMatches(actual, expected);
    }

    private String unquote(String value) {
        String unquoted = value != null ? value : "";
        // Strips one pair of matching outer quotes, so 'abc' or "abc" becomes abc. A lone quote or
        // a mismatched pair such as 'abc" is kept as is.
        if (unquoted.length() > 1 && ((unquoted.startsWith("\"") && unquoted.endsWith("\"")) || (unquoted.startsWith("'") && unquoted.endsWith("'")))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted;
    }

    // --- Helpers ---

    private List<L3NetworkInventory> queryL3Networks(String accountUuid, String rawProfileUuid, Integer start, Integer limit) {
        // A null profile uuid omits the uuid criterion, so all eligible L3 networks come back.
        return queryService.query(accountUuid, buildZql(rawProfileUuid, null, start, limit));
    }

    private List<L3NetworkInventory> queryL3NetworksByCluster(String accountUuid, String rawClusterUuid, Integer start, Integer limit) {
        return queryService.query(accountUuid, buildZql(null, rawClusterUuid, start, limit));
    }

    // Selects L3 networks of zstack clusters, excluding default port groups
    private String buildZql(String rawProfileUuid, String rawClusterUuid, Integer start, Integer limit) {
        StringBuilder zql = new StringBuilder();
        // Example for uuid u1, limit 10, start 20: query L3Network where
        // l2Network.cluster.type='zstack' and uuid not in (query SystemTag.resourceUuid where
        // resourceType='PortGroupVO' and tag='portGroup::default') and uuid='u1' return with
        // (total) order by createDate asc limit 10 offset 20.
        zql.append("query ").append(L3_NETWORK_TYPE)
                .append(" where ").append(criterion(CLUSTER_TYPE_PATH, ZSTACK_CLUSTER_TYPE))
                .append(" and ").append(UUID_FIELD).append(" not in (")
                .append("query SystemTag.resourceUuid where ")
                .append(criterion("resourceType", PORT_GROUP_VO_TYPE))
                .append(" and ").append(criterion("tag", PORT_GROUP_TAG))
                .append(")");
        // A null or empty optional uuid adds no criterion rather than matching nothing.
        if (rawProfileUuid != null && !rawProfileUuid.isEmpty()) {
            zql.append(" and ").append(criterion(UUID_FIELD, rawProfileUuid));
        }
        if (rawClusterUuid != null && !rawClusterUuid.isEmpty()) {
            zql.append(" and ").append(criterion("l2Network.cluster.uuid", rawClusterUuid));
        }
        // Ordering by creation date keeps offset-based pages consistent between calls; limit is
        // written before offset.
        zql.append(" return with (total) order by createDate asc");
        // A null or non-positive limit or start is left out of the query text.
        if (limit != null && limit > 0) {
            zql.append(" limit ").append(limit);
        }
        if (start != null && start > 0) {
            zql.append(" offset ").append(start);
        }
        return zql.toString();
    }

    private String criterion(String key, String value) {
        // Quotes are dropped so a value cannot break out of the literal
        String safeValue = value != null ? value.replace("'", "") : null;
        return key + "='" + safeValue + "'";
    }

    private OvirtNetworkDtos.VnicProfile toVnicProfile(L3NetworkInventory l3) {
        // The raw uuid is encoded to GUID form once and reused for the id and both hrefs.
        String id = DiskGuidCodec.toGuid(l3.getUuid());
        // A missing name falls back to the id.
        String name = l3.getName() != null ? l3.getName() : id;
        String desc = l3.getDescription() != null ? l3.getDescription() : "";
        // The network reference reuses the profile's own id because both come from this one L3
        // network.
        OvirtNetworkDtos.HrefId networkRef = new OvirtNetworkDtos.HrefId("/ovirt-engine/api/networks/" + id, id);
        return new OvirtNetworkDtos.VnicProfile(id, name, desc, networkRef, "/ovirt-engine/api/vnicprofiles/" + id);
    }

    private OvirtNetworkDtos.Network toNetwork(L3NetworkInventory l3) {
        String id = DiskGuidCodec.toGuid(l3.getUuid());
        String name = l3.getName() != null ? l3.getName() : id;
        String desc = l3.getDescription() != null ? l3.getDescription() : "";
        OvirtNetworkDtos.HrefId dataCenter = null;
        // Without a zone uuid, the data center stays null and is omitted from the JSON by
        // NON_NULL.
        if (StringUtils.hasText(l3.getZoneUuid())) {
            String dcId = DiskGuidCodec.toGuid(l3.getZoneUuid());
            dataCenter = new OvirtNetworkDtos.HrefId("/ovirt-engine/api/datacenters/" + dcId, dcId);
        }
        return new OvirtNetworkDtos.Network(id, name, desc, "/ovirt-engine/api/networks/" + id, dataCenter);
    }
}
