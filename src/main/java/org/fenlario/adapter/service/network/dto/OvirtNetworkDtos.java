/*
 * Immutable JSON shapes for the oVirt-style network API, serialized with Jackson. Callers supply
 * only ids, names, descriptions, hrefs and an optional data center; the VnicProfile and Network
 * constructors fix the remaining fields to constants such as an empty comment, port mirroring off,
 * pass-through disabled, usage vm and mtu 0. Classes marked NON_NULL drop null fields from the
 * output, so an absent data center simply disappears. The list wrappers turn a null list into an
 * empty one, so the JSON array is still written.
 */
package org.fenlario.adapter.service.network.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holder class only; the private constructor prevents instantiation.
 */
public final class OvirtNetworkDtos {
    private OvirtNetworkDtos() {
    }

    /**
     * Reference pair of an API path and an id; either is omitted from the JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HrefId {
        private final String href;
        private final String id;

        public HrefId(String href, String id) {
            this.href = href;
            this.id = id;
        }

        public String getHref() {
            return href;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * A related-resource link, where rel names the sub-collection that the href points at.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Link {
        private final String href;
        private final String rel;

        public Link(String href, String rel) {
            this.href = href;
            this.rel = rel;
        }

        public String getHref() {
            return href;
        }

        public String getRel() {
            return rel;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Usages {
        private final List<String> usage;

        /**
         * Null becomes an empty list; otherwise the field is a read-only view of the caller's
         * list, so later changes to that list would show through.
         */
        public Usages(List<String> usage) {
            this.usage = usage == null ? Collections.<String>emptyList() : Collections.unmodifiableList(usage);
        }

        public List<String> getUsage() {
            return usage;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class PassThrough {
        private final String mode;

        public PassThrough(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * The port_mirroring and pass_through names are set on both field and getter so Jackson writes
     * the snake_case keys.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VnicProfile {
        private final String id;
        private final String name;
        private final String description;
        private final String comment;
        @JsonProperty("port_mirroring")
        private final String portMirroring;
        @JsonProperty("pass_through")
        private final PassThrough passThrough;
        private final HrefId network;
        private final String href;

        /**
         * Only five values come from the caller. Comment, port mirroring and pass-through are
         * fixed so every profile serializes them the same way, and because comment is "" rather
         * than null it still appears under NON_NULL.
         */
        public VnicProfile(String id, String name, String description, HrefId network, String href) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.comment = "";
            this.portMirroring = "false";
            this.passThrough = new PassThrough("disabled");
            this.network = network;
            this.href = href;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getComment() {
            return comment;
        }

        @JsonProperty("port_mirroring")
        public String getPortMirroring() {
            return portMirroring;
        }

        @JsonProperty("pass_through")
        public PassThrough getPassThrough() {
            return passThrough;
        }

        public HrefId getNetwork() {
            return network;
        }

        public String getHref() {
            return href;
        }
    }

    /**
     * Wraps profiles under the vnic_profile key; a null list yields an empty array, never a
     * missing field.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VnicProfileListResponse {
        @JsonProperty("vnic_profile")
        private final List<VnicProfile> vnicProfile;

        public VnicProfileListResponse(List<VnicProfile> list) {
            this.vnicProfile = list == null ? Collections.<VnicProfile>emptyList()
                    : Collections.unmodifiableList(list);
        }

        @JsonProperty("vnic_profile")
        public List<VnicProfile> getVnicProfile() {
            return vnicProfile;
        }
    }

    /**
     * Network DTO whose usage (vm), mtu (0) and stp (false) are fixed values.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Network {
        private final String id;
        private final String name;
        private final String description;
        private final String comment;
        private final String href;
        @JsonProperty("data_center")
        private final HrefId dataCenter;
        private final Usages usages;
        @JsonProperty("mtu")
        private final Integer mtu;
        private final String stp;
        @JsonProperty("link")
        private final List<Link> links;

        /**
         * Example: href /ovirt-engine/api/networks/X gives three links ending in /permissions,
         * /vnicprofiles and /networklabels. The service passes dataCenter as null when the L3
         * network has no zone.
         */
        public Network(String id, String name, String description, String href, HrefId dataCenter) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.comment = "";
            this.href = href;
            this.dataCenter = dataCenter;
            this.usages = new Usages(Collections.singletonList("vm"));
            // mtu is a non-null Integer 0, so NON_NULL still writes it.
            this.mtu = 0;
            this.stp = "false";
            // The links are derived from href at construction and cannot be modified afterwards.
            this.links = Collections.unmodifiableList(Arrays.asList(
                    new Link(href + "/permissions", "permissions"),
                    new Link(href + "/vnicprofiles", "vnicprofiles"),
                    new Link(href + "/networklabels", "networklabels")
            ));
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getComment() {
            return comment;
        }

        public String getHref() {
            return href;
        }

        @JsonProperty("data_center")
        public HrefId getDataCenter() {
            return dataCenter;
        }

        public Usages getUsages() {
            return usages;
        }

        @JsonProperty("mtu")
        public Integer getMtu() {
            return mtu;
        }

        public String getStp() {
            return stp;
        }

        @JsonProperty("link")
        public List<Link> getLinks() {
            return links;
        }
    }

    /**
     * Wraps networks under the network key; a null list becomes an empty one.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class NetworkListResponse {
        private final List<Network> network;

        public NetworkListResponse(List<Network> list) {
            this.network = list == null ? Collections.<Network>emptyList() : Collections.unmodifiableList(list);
        }

        public List<Network> getNetwork() {
            return network;
        }
    }
}
