package org.fenlario.adapter.persistence.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A snapshot disk materialized as a temporary volume and hot-added to a proxy VM, one record per
 * proxy VM and source disk.
 */
@Entity
@Table(name = "adapter_snapshot_proxy_attachment")
public class SnapshotProxyAttachmentEntity {

    @Id
    private String id;
    private String proxyVmId;
    private String sourceDiskId;
    private String snapshotId;
    private String tempVolumeUuid;

    protected SnapshotProxyAttachmentEntity() {
    }

    public SnapshotProxyAttachmentEntity(String id, String proxyVmId, String sourceDiskId,
                                         String snapshotId, String tempVolumeUuid) {
        this.id = id;
        this.proxyVmId = proxyVmId;
        this.sourceDiskId = sourceDiskId;
        this.snapshotId = snapshotId;
        this.tempVolumeUuid = tempVolumeUuid;
    }

    public String getProxyVmId() {
        return proxyVmId;
    }

    public String getTempVolumeUuid() {
        return tempVolumeUuid;
    }
}
