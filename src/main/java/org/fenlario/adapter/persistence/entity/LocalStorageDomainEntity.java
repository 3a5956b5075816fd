/*
 * JPA entity that records, in adapter_local_storage_domain, the storage domain id given to one
 * host's local primary storage. It has no lifecycle callbacks: callers set createdAt and updatedAt
 * through the setters, and both stay 0 otherwise.
 */
package org.fenlario.adapter.persistence.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The storage domain id given to a local primary storage on one host. Times are epoch milliseconds.
 */
@Entity
@Table(name = "adapter_local_storage_domain")
public class LocalStorageDomainEntity {

    @Id
    private String id;
    private String hostUuid;
    private String primaryStorageUuid;
    private String primaryStorageName;
    private String hostName;
    private String clusterUuid;
    private String zoneUuid;
    /**
     * Epoch milliseconds, written only through setCreatedAt and setUpdatedAt.
     */
    private long createdAt;
    private long updatedAt;

    /**
     * JPA needs this no-arg constructor to load rows.
     */
    protected LocalStorageDomainEntity() {
    }

    /**
     * Sets only the key and the host and primary storage pair; the names, cluster, zone and times
     * are filled in through setters.
     */
    public LocalStorageDomainEntity(String id, String hostUuid, String primaryStorageUuid) {
        this.id = id;
        this.hostUuid = hostUuid;
        this.primaryStorageUuid = primaryStorageUuid;
    }

    public String getId() {
        return id;
    }

    public String getHostUuid() {
        return hostUuid;
    }

    public String getPrimaryStorageUuid() {
        return primaryStorageUuid;
    }

    public void setPrimaryStorageName(String primaryStorageName) {
        this.primaryStorageName = primaryStorageName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getClusterUuid() {
        return clusterUuid;
    }

    public void setClusterUuid(String clusterUuid) {
        this.clusterUuid = clusterUuid;
    }

    public String getZoneUuid() {
        return zoneUuid;
    }

    public void setZoneUuid(String zoneUuid) {
        this.zoneUuid = zoneUuid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
