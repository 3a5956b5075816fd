package org.fenlario.adapter.persistence.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A disk detached from a VM: a root disk is swapped in by the next attach, a data disk is only
 * recorded.
 */
@Entity
@Table(name = "detached_disk")
public class DetachedDiskEntity {

    @Id
    private String diskId;
    private String vmId;
    private String volumeType;

    protected DetachedDiskEntity() {
    }

    public DetachedDiskEntity(String diskId, String vmId, String volumeType) {
        this.diskId = diskId;
        this.vmId = vmId;
        this.volumeType = volumeType;
    }

    public String getDiskId() {
        return diskId;
    }

    public String getVolumeType() {
        return volumeType;
    }
}
