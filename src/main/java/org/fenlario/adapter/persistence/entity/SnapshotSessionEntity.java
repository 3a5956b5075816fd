package org.fenlario.adapter.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A VM snapshot translated into one platform volume snapshot per disk. The creation time is epoch
 * milliseconds.
 */
@Entity
@Table(name = "adapter_snapshot_session")
public class SnapshotSessionEntity {

    @Id
    private String id;
    private String vmId;
    private String status;
    private String description;
    /** JSON object: disk GUID to size in bytes. */
    @Column(columnDefinition = "TEXT")
    private String diskSizes;
    /** JSON object: disk GUID to platform volume snapshot uuid. */
    @Column(columnDefinition = "TEXT")
    private String diskSnapshotUuids;
    private long createdAt;

    protected SnapshotSessionEntity() {
    }

    public SnapshotSessionEntity(String id, String vmId) {
        this.id = id;
        this.vmId = vmId;
        this.createdAt = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getVmId() {
        return vmId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiskSizes(String diskSizes) {
        this.diskSizes = diskSizes;
    }

    public String getDiskSnapshotUuids() {
        return diskSnapshotUuids;
    }

    public void setDiskSnapshotUuids(String diskSnapshotUuids) {
        this.diskSnapshotUuids = diskSnapshotUuids;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
