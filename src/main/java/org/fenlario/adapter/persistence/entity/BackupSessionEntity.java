/*
 * JPA entity for one VM backup session row in adapter_backup_session. The public constructor
 * starts a session in the INITIALIZING phase with both timestamps equal. setStatus then stores
 * each later phase as its wire string, and the @PreUpdate callback moves updatedAt forward
 * whenever a changed row is flushed. The per-disk maps are kept as raw JSON text, so callers
 * serialize and parse them themselves.
 */
package org.fenlario.adapter.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.fenlario.adapter.service.backup.status.BackupStatus;

/**
 * A VM backup session; its to-checkpoint doubles as the VM checkpoint. The status column holds the
 * backup phase wire value. Times are epoch milliseconds.
 */
@Entity
@Table(name = "adapter_backup_session")
public class BackupSessionEntity {

    /**
     * The caller chooses the id; nothing here generates it.
     */
    @Id
    private String id;
    private String vmId;
    private String backupMode;
    private String status;
    private String fromCheckpointId;
    private String toCheckpointId;
    private String description;
    private String hostId;
    private String cbtTaskUuid;
    private String cbtLastBitmapName;
    /** JSON object: disk GUID to size in bytes. */
    @Column(columnDefinition = "TEXT")
    private String diskSizes;
    /** JSON object: disk GUID to NBD URI. */
    @Column(columnDefinition = "TEXT")
    private String diskNbdUris;
    /** JSON object: disk GUID to dirty bitmap; several megabytes for large disks. */
    @Column(columnDefinition = "LONGTEXT")
    private String diskBitmaps;
    /**
     * Epoch milliseconds, set once in the public constructor; no setter exists, so it never
     * changes afterwards.
     */
    private long createdAt;
    private long updatedAt;

    /**
     * JPA needs this no-arg constructor to load rows; it sets no defaults, so every field comes
     * from the database.
     */
    protected BackupSessionEntity() {
    }

    public BackupSessionEntity(String id, String vmId, String backupMode) {
        this.id = id;
        this.vmId = vmId;
        this.backupMode = backupMode;
        // A new session starts in the INITIALIZING phase, stored as the string that
        // BackupStatus.getValue() returns.
        this.status = BackupStatus.INITIALIZING.getValue();
        this.createdAt = System.currentTimeMillis();
        // updatedAt starts equal to createdAt, so a row that was never updated shows both times
        // the same.
        this.updatedAt = this.createdAt;
    }

    /**
     * JPA calls this before it flushes an update of a managed, changed row; an insert keeps the
     * constructor's times.
     */
    @PreUpdate
    void touch() {
        updatedAt = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getVmId() {
        return vmId;
    }

    public String getBackupMode() {
        return backupMode;
    }

    public void setBackupMode(String backupMode) {
        this.backupMode = backupMode;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Takes the enum but stores its string value, so getStatus returns the string; a null argument
     * throws NullPointerException.
     */
    public void setStatus(BackupStatus status) {
        this.status = status.getValue();
    }

    public String getFromCheckpointId() {
        return fromCheckpointId;
    }

    public void setFromCheckpointId(String fromCheckpointId) {
        this.fromCheckpointId = fromCheckpointId;
    }

    public String getToCheckpointId() {
        return toCheckpointId;
    }

    public void setToCheckpointId(String toCheckpointId) {
        this.toCheckpointId = toCheckpointId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getCbtTaskUuid() {
        return cbtTaskUuid;
    }

    public void setCbtTaskUuid(String cbtTaskUuid) {
        this.cbtTaskUuid = cbtTaskUuid;
    }

    public String getCbtLastBitmapName() {
        return cbtLastBitmapName;
    }

    public void setCbtLastBitmapName(String cbtLastBitmapName) {
        this.cbtLastBitmapName = cbtLastBitmapName;
    }

    public String getDiskSizes() {
        return diskSizes;
    }

    public void setDiskSizes(String diskSizes) {
        this.diskSizes = diskSizes;
    }

    public String getDiskNbdUris() {
        return diskNbdUris;
    }

    public void setDiskNbdUris(String diskNbdUris) {
        this.diskNbdUris = diskNbdUris;
    }

    public String getDiskBitmaps() {
        return diskBitmaps;
    }

    public void setDiskBitmaps(String diskBitmaps) {
        this.diskBitmaps = diskBitmaps;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
