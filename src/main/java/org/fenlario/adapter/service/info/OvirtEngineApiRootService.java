/*
 * Builds the API root as nested LinkedHashMaps, so keys serialise in insertion order.
 * buildRootResponse adds an href/rel pair for each of the twelve collection names, while
 * anonymousRootResponse passes none. Both go through root, which reads the product name, vendor
 * and version parts from OvirtEngineProperties on every call.
 */
package org.fenlario.adapter.service.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.fenlario.adapter.config.OvirtEngineProperties;
import org.fenlario.adapter.service.auth.AuthContext;

/**
 * Builds the /ovirt-engine/api root. Both forms carry product_info and link, so the XML root is
 * "api"; only a signed-in caller gets the links to the collections.
 */
@Service
public class OvirtEngineApiRootService {

    private static final String API = "/ovirt-engine/api";
    /**
     * The order of this list sets the order of the links.
     */
    private static final List<String> COLLECTIONS = List.of("clusters", "datacenters", "disks", "hosts",
            "imagetransfers", "jobs", "networks", "storagedomains", "tags", "templates", "vms", "vnicprofiles");

    private final OvirtEngineProperties properties;

    public OvirtEngineApiRootService(OvirtEngineProperties properties) {
        this.properties = properties;
    }

    public Map<String, Object> buildRootResponse(AuthContext authContext) {
        List<Map<String, String>> links = new ArrayList<>();
        for (String rel : COLLECTIONS) {
            Map<String, String> link = new LinkedHashMap<>();
            // For "clusters" the link has href "/ovirt-engine/api/clusters" and rel "clusters".
            link.put("href", API + "/" + rel);
            link.put("rel", rel);
            links.add(link);
        }
        return root(links);
    }

    public Map<String, Object> anonymousRootResponse() {
        // An empty list, not null, so the root still has a "link" key, written as [].
        return root(new ArrayList<>());
    }

    private Map<String, Object> root(List<Map<String, String>> links) {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("build", properties.getBuildVersion());
        // With major 4, minor 5, build 3 and revision 1, the full version is "4.5.3-1".
        version.put("full_version", properties.getMajorVersion() + "." + properties.getMinorVersion() + "."
                + properties.getBuildVersion() + "-" + properties.getRevision());
        version.put("major", properties.getMajorVersion());
        version.put("minor", properties.getMinorVersion());
        version.put("revision", properties.getRevision());
        Map<String, Object> productInfo = new LinkedHashMap<>();
        productInfo.put("name", properties.getProductName());
        productInfo.put("vendor", properties.getVendor());
        productInfo.put("version", version);
        Map<String, Object> root = new LinkedHashMap<>();
        // link is put first, so it comes before product_info in the output.
        root.put("link", links);
        root.put("product_info", productInfo);
        return root;
    }
}
