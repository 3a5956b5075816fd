/*
 * Immutable DTOs that Jackson serialises into JSON describing storage domains, with snake_case
 * keys. A StorageDomainListResponse wraps StorageDomain objects. Each domain holds a StorageInfo,
 * an HrefId reference to one data center, and a DataCenters wrapper built from that same
 * reference. Every class uses NON_NULL, so null fields are dropped from the output, while null
 * lists are replaced with empty ones and still appear as []. Values are set once in constructors
 * and read only through getters.
 */
package org.fenlario.adapter.service.storage.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public final class OvirtStorageDtos {

    /**
     * The private constructor blocks instantiation; the class only groups the nested types.
     */
    private OvirtStorageDtos() {
    }

    /**
     * A link-and-identifier pair. Either value may be null and is then left out of the JSON.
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

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DataCenters {
        @JsonProperty("data_center")
        private final List<HrefId> dataCenter;

        public DataCenters(List<HrefId> dataCenter) {
            // A null argument becomes an empty list, so the key is written as []. Otherwise the
            // caller's list is wrapped in a read-only view, so it cannot be changed through this
            // object, but later changes made by the caller still show through.
            this.dataCenter = dataCenter == null ? Collections.<HrefId>emptyList() : Collections.unmodifiableList(dataCenter);
        }

        @JsonProperty("data_center")
        public List<HrefId> getDataCenter() {
            return dataCenter;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageInfo {
        private final String type;
        private final String address;
        private final String path;

        public StorageInfo(String type, String address, String path) {
            this.type = type;
            this.address = address;
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public String getAddress() {
            return address;
        }

        public String getPath() {
            return path;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomain {
        private final String id;
        private final String name;
        private final String description;
        private final String comment;
        private final String type;
        private final String master;
        private final String status;

        @JsonProperty("external_status")
        private final String externalStatus;

        /**
         * Capacity figures are kept as strings and passed through unchanged, with no unit
         * conversion or parsing.
         */
        private final String available;
        private final String committed;
        private final String used;
        private final StorageInfo storage;

        @JsonProperty("storage_format")
        private final String storageFormat;

        @JsonProperty("data_center")
        private final HrefId dataCenter;

        @JsonProperty("data_centers")
        private final DataCenters dataCenters;

        private final String href;

        /**
         * Only some fields come from arguments. comment, type, master, externalStatus and
         * storageFormat are fixed here for every instance.
         */
        public StorageDomain(String id, String name, String description, String status,
                             String available, String committed, String used,
                             StorageInfo storage, String href, HrefId dataCenter) {
            this.id = id;
            this.name = name;
            this.description = description;
            // An empty string is not null, so NON_NULL still writes "comment": "".
            this.comment = "";
            // Every domain built here reports itself as a data domain and as master, whatever its
            // real role.
            this.type = "data";
            this.master = "true";
            this.status = status;
            this.externalStatus = "ok";
            this.available = available;
            this.committed = committed;
            this.used = used;
            this.storage = storage;
            this.storageFormat = "v5";
            this.dataCenter = dataCenter;
            // Both data center keys come from the one argument. With a null dataCenter, both keys
            // are omitted. With an HrefId of ("/dc/1", "1"), data_center is that object and
            // data_centers is {"data_center": [that same object]}.
            this.dataCenters = dataCenter == null ? null
                    : new DataCenters(Collections.singletonList(dataCenter));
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

        public String getType() {
            return type;
        }

        public String getMaster() {
            return master;
        }

        public String getStatus() {
            return status;
        }

        @JsonProperty("external_status")
        public String getExternalStatus() {
            return externalStatus;
        }

        public String getAvailable() {
            return available;
        }

        public String getCommitted() {
            return committed;
        }

        public String getUsed() {
            return used;
        }

        public StorageInfo getStorage() {
            return storage;
        }

        @JsonProperty("storage_format")
        public String getStorageFormat() {
            return storageFormat;
        }

        public String getHref() {
            return href;
        }

        @JsonProperty("data_center")
        public HrefId getDataCenter() {
            return dataCenter;
        }

        @JsonProperty("data_centers")
        public DataCenters getDataCenters() {
            return dataCenters;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomainListResponse {
        @JsonProperty("storage_domain")
        private final List<StorageDomain> storageDomain;

        public StorageDomainListResponse(List<StorageDomain> storageDomain) {
            // Follows the same null-to-empty and read-only-view rule as DataCenters, so a response
            // with no domains serialises as "storage_domain": [].
            this.storageDomain = storageDomain == null ? Collections.<StorageDomain>emptyList()
                    : Collections.unmodifiableList(storageDomain);
        }

        @JsonProperty("storage_domain")
        public List<StorageDomain> getStorageDomain() {
            return storageDomain;
        }
    }
}
