/*
 * Defines the JSON shapes the data center endpoints return: a data center, a quota, and list
 * wrappers for data centers, storage domains, networks and quotas. Jackson reads each one through
 * its getters. The @JsonProperty names give the snake_case keys, and NON_NULL drops null fields.
 * Every list wrapper turns a null list into an empty one and wraps any other list in an
 * unmodifiable view, so callers cannot add to it through the wrapper. Because the field is then
 * never null, the list key is still written, as [] when empty.
 */
package org.fenlario.adapter.service.datacenter.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import org.fenlario.adapter.service.network.dto.OvirtNetworkDtos;
import org.fenlario.adapter.service.storage.dto.OvirtStorageDtos;

/**
 * Holder for the data center JSON shapes; the private constructor keeps it from being
 * instantiated. Storage domains and networks of a data center reuse the storage and network
 * DTOs.
 */
public final class OvirtDatacenterDtos {

    private OvirtDatacenterDtos() {
    }

    /**
     * A data center; the href is derived from the id. It is shared storage ("local" false), up,
     * in storage format v5.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DataCenter {
        private final String id;
        private final String name;
        private final String description;
        private final String comment;
        private final String href;
        private final String local;
        private final String status;
        /**
         * The snake_case key is set on both the field and the getter, so Jackson names the
         * property the same way from either side.
         */
        @JsonProperty("storage_format") private final String storageFormat;

        /**
         * The id is joined into the href as given, so it should be set; a null name is simply left
         * out by NON_NULL.
         */
        public DataCenter(String id, String name, String description) {
            this.id = id;
            this.name = name;
            // A null description becomes an empty string, so the key is written as "" instead of
            // being dropped by NON_NULL; comment is always "" for the same reason.
            this.description = description != null ? description : "";
            this.comment = "";
            // For id "dc1" the href is "/ovirt-engine/api/datacenters/dc1".
            this.href = "/ovirt-engine/api/datacenters/" + id;
            // local is the string "false", so the JSON carries a quoted value, not a boolean.
            this.local = "false";
            this.status = "up";
            this.storageFormat = "v5";
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getComment() { return comment; }
        public String getHref() { return href; }
        public String getLocal() { return local; }
        public String getStatus() { return status; }
        @JsonProperty("storage_format")
        public String getStorageFormat() { return storageFormat; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DataCenterListResponse {
        @JsonProperty("data_center") private final List<DataCenter> dataCenter;

        public DataCenterListResponse(List<DataCenter> list) {
            this.dataCenter = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        @JsonProperty("data_center")
        public List<DataCenter> getDataCenter() { return dataCenter; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomainListResponse {
        @JsonProperty("storage_domain") private final List<OvirtStorageDtos.StorageDomain> storageDomain;

        public StorageDomainListResponse(List<OvirtStorageDtos.StorageDomain> list) {
            this.storageDomain = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        @JsonProperty("storage_domain")
        public List<OvirtStorageDtos.StorageDomain> getStorageDomain() { return storageDomain; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class NetworkListResponse {
        private final List<OvirtNetworkDtos.Network> network;

        public NetworkListResponse(List<OvirtNetworkDtos.Network> list) {
            this.network = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<OvirtNetworkDtos.Network> getNetwork() { return network; }
    }

    /**
     * Unlike DataCenter, no field has a default, so a null name or description is left out of the
     * JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Quota {
        private final String id;
        private final String name;
        private final String description;

        public Quota(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class QuotaListResponse {
        private final List<Quota> quota;

        public QuotaListResponse(List<Quota> list) {
            this.quota = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<Quota> getQuota() { return quota; }
    }
}
