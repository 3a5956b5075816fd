/*
 * Defines the disk JSON: a list wrapper, the full disk response with its nested storage domain and
 * VM references, and the request shapes Jackson fills from a disk creation body. Responses are
 * built in constructors with fixed defaults and read through getters; only status and vms of a
 * disk can change afterwards, through their setters. Request classes are mutable beans that start
 * empty and get only the fields the body carries, so any absent value stays null. Response list
 * wrappers replace a null list with an empty one and keep any other list in an unmodifiable view.
 */
package org.fenlario.adapter.service.disk.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Holder for the disk JSON shapes; the private constructor keeps it from being instantiated.
 */
public final class OvirtDiskDtos {

    private OvirtDiskDtos() {
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskListResponse {
        private final List<DiskFullResponse> disk;

        /**
         * A null list gives "disk": [] rather than a missing key, because the field is then never
         * null.
         */
        public DiskListResponse(List<DiskFullResponse> list) {
            this.disk = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<DiskFullResponse> getDisk() { return disk; }
    }

    /**
     * A disk, shaped like the VM disk of OvirtVmDtos: the alias mirrors the name, a null format
     * is "cow", the status starts as "ok" and the total size equals the actual size. Status and
     * vms can be changed after construction.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskFullResponse {
        private final String id;
        private final String href;
        private final String name;
        private final String alias;
        private final String description;
        private final String format;
        /**
         * Not final, so setStatus can replace the "ok" set by the constructor.
         */
        private String status;
        @JsonProperty("provisioned_size") private final String provisionedSize;
        @JsonProperty("actual_size") private final String actualSize;
        @JsonProperty("total_size") private final String totalSize;
        @JsonProperty("image_id") private final String imageId;
        @JsonProperty("content_type") private final String contentType;
        @JsonProperty("storage_type") private final String storageType;
        private final String sparse;
        private final String shareable;
        private final String backup;
        @JsonProperty("storage_domains") private final StorageDomainsResp storageDomains;
        /**
         * Null until setVms is called, and NON_NULL leaves the key out while it stays null.
         */
        private VmsResp vms;

        /**
         * Delegates with a null storage domain name, so the domain reference carries only href and
         * id, because NON_NULL drops the name.
         */
        public DiskFullResponse(String id, String name, String provisionedSize, String actualSize, String format,
                                String imageId, String storageDomainId) {
            this(id, name, provisionedSize, actualSize, format, imageId, storageDomainId, null);
        }

        public DiskFullResponse(String id, String name, String provisionedSize, String actualSize, String format,
                                String imageId, String storageDomainId, String storageDomainName) {
            this.id = id;
            // For id "d1" the href is "/ovirt-engine/api/disks/d1".
            this.href = "/ovirt-engine/api/disks/" + id;
            this.name = name;
            this.alias = name;
            this.description = "";
            // A given format is kept as passed, so "raw" stays "raw"; only null becomes "cow".
            this.format = format != null ? format : "cow";
            this.status = "ok";
            this.provisionedSize = provisionedSize;
            this.actualSize = actualSize;
            // Sizes are strings passed through unchanged; total_size copies actual_size, so both
            // show the same value.
            this.totalSize = actualSize;
            // With no image id the disk id is used, so image_id is filled whenever the disk id is.
            this.imageId = imageId != null ? imageId : id;
            // content_type, storage_type, sparse, shareable and backup are fixed strings here, not
            // read from any input.
            this.contentType = "data";
            this.storageType = "image";
            this.sparse = "true";
            this.shareable = "false";
            this.backup = "none";
            // Without a storage domain the block is omitted.
            this.storageDomains = storageDomainId == null ? null : new StorageDomainsResp(Collections.singletonList(
                    new StorageDomainHrefId("/ovirt-engine/api/storagedomains/" + storageDomainId, storageDomainId, storageDomainName)));
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        public String getName() { return name; }
        public String getAlias() { return alias; }
        public String getDescription() { return description; }
        public String getFormat() { return format; }
        public String getStatus() { return status; }
        /**
         * Lets a caller report a state other than "ok" after construction; any string is accepted.
         */
        public void setStatus(String status) { this.status = status; }
        @JsonProperty("provisioned_size")
        public String getProvisionedSize() { return provisionedSize; }
        @JsonProperty("actual_size")
        public String getActualSize() { return actualSize; }
        @JsonProperty("total_size")
        public String getTotalSize() { return totalSize; }
        @JsonProperty("image_id")
        public String getImageId() { return imageId; }
        @JsonProperty("content_type")
        public String getContentType() { return contentType; }
        @JsonProperty("storage_type")
        public String getStorageType() { return storageType; }
        public String getSparse() { return sparse; }
        public String getShareable() { return shareable; }
        public String getBackup() { return backup; }
        @JsonProperty("storage_domains")
        public StorageDomainsResp getStorageDomains() { return storageDomains; }
        public VmsResp getVms() { return vms; }
        /**
         * Attaches the VM references; passing null removes the key again.
         */
        public void setVms(VmsResp vms) { this.vms = vms; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomainsResp {
        @JsonProperty("storage_domain") private final List<StorageDomainHrefId> storageDomain;

        public StorageDomainsResp(List<StorageDomainHrefId> list) {
            // Follows the same null-to-empty rule as the other list wrappers; the disk constructor
            // passes a one-element list.
            this.storageDomain = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        @JsonProperty("storage_domain")
        public List<StorageDomainHrefId> getStorageDomain() { return storageDomain; }
    }

    /**
     * name may be null and is then left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomainHrefId {
        private final String href;
        private final String id;
        private final String name;

        public StorageDomainHrefId(String href, String id, String name) {
            this.href = href;
            this.id = id;
            this.name = name;
        }

        public String getHref() { return href; }
        public String getId() { return id; }
        public String getName() { return name; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmsResp {
        /**
         * The key is "vm", taken from the getter name.
         */
        private final List<VmHrefId> vm;

        public VmsResp(List<VmHrefId> list) {
            this.vm = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<VmHrefId> getVm() { return vm; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmHrefId {
        private final String href;
        private final String id;

        /**
         * Both values are stored as given; nothing here builds the href from the id.
         */
        public VmHrefId(String href, String id) {
            this.href = href;
            this.id = id;
        }

        public String getHref() { return href; }
        public String getId() { return id; }
    }

    /**
     * Body of a disk creation. Unknown fields such as alias, sparse or content_type are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateDiskRequest {
        /**
         * Jackson sets this through setName; it is null when the body has no name.
         */
        private String name;
        /**
         * A boxed Long, so an absent size stays null and can be told apart from 0.
         */
        @JsonProperty("provisioned_size") private Long provisionedSize;
        @JsonProperty("initial_size") private Long initialSize;
        private String format;
        /**
         * The nested object holds a storage_domain list; it is null when the body has no
         * storage_domains.
         */
        @JsonProperty("storage_domains") private StorageDomainRefs storageDomains;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        @JsonProperty("provisioned_size")
        public Long getProvisionedSize() { return provisionedSize; }
        public void setProvisionedSize(Long provisionedSize) { this.provisionedSize = provisionedSize; }
        @JsonProperty("initial_size")
        public Long getInitialSize() { return initialSize; }
        public void setInitialSize(Long initialSize) { this.initialSize = initialSize; }
        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }
        @JsonProperty("storage_domains")
        public StorageDomainRefs getStorageDomains() { return storageDomains; }
        public void setStorageDomains(StorageDomainRefs storageDomains) { this.storageDomains = storageDomains; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class StorageDomainRefs {
        /**
         * Not defaulted: null when the body has no storage_domain key, and otherwise kept as
         * Jackson built it.
         */
        @JsonProperty("storage_domain") private List<StorageDomainRef> storageDomain;

        @JsonProperty("storage_domain")
        public List<StorageDomainRef> getStorageDomain() { return storageDomain; }
        public void setStorageDomain(List<StorageDomainRef> storageDomain) { this.storageDomain = storageDomain; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class StorageDomainRef {
        /**
         * Only id is bound; other keys of a domain reference, such as name, are ignored.
         */
        private String id;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }
}
