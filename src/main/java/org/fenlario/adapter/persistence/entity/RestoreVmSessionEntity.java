package org.fenlario.adapter.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A VM being restored: the placeholder VM created for it and the parsed create request, kept as
 * JSON until the restore completes.
 */
@Entity
@Table(name = "adapter_restore_vm_session")
public class RestoreVmSessionEntity {

    @Id
    private String vmGuid;
    private String zstackVmUuid;
    /** JSON object; it holds the VM's backup metadata and can reach several megabytes. */
    @Column(columnDefinition = "LONGTEXT")
    private String parsedCreatePayload;
    private String vmName;
    @Column(columnDefinition = "LONGTEXT")
    private String cloudInitUserData;

    protected RestoreVmSessionEntity() {
    }

    public RestoreVmSessionEntity(String vmGuid, String zstackVmUuid, String parsedCreatePayload,
                                  String vmName, String cloudInitUserData) {
        this.vmGuid = vmGuid;
        this.zstackVmUuid = zstackVmUuid;
        this.parsedCreatePayload = parsedCreatePayload;
        this.vmName = vmName;
        this.cloudInitUserData = cloudInitUserData;
    }

    public String getVmGuid() {
        return vmGuid;
    }

    public String getZstackVmUuid() {
        return zstackVmUuid;
    }

    public String getParsedCreatePayload() {
        return parsedCreatePayload;
    }

    public void setParsedCreatePayload(String parsedCreatePayload) {
        this.parsedCreatePayload = parsedCreatePayload;
    }

    public String getVmName() {
        return vmName;
    }

    public String getCloudInitUserData() {
        return cloudInitUserData;
    }
}
