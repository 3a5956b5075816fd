/*
 * JPA entity for one disk's image transfer session in adapter_image_transfer_session. Timestamps
 * are set by JPA callbacks, not by the constructor: @PrePersist stamps both on the first insert
 * and @PreUpdate refreshes updatedAt, so a newly built object reads 0 for both until it is
 * persisted. Status stays null until setStatus stores an ImageTransferStatus wire value. The
 * direct workspace fields record the storage mode, type, path and JSON metadata as plain strings.
 */
package org.fenlario.adapter.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.fenlario.adapter.service.imagetransfer.status.ImageTransferStatus;

/**
 * An image transfer (upload or download) of one disk. The status column holds the transfer phase
 * wire value, null until a phase is set. Times are epoch milliseconds.
 */
@Entity
@Table(name = "adapter_image_transfer_session")
public class ImageTransferSessionEntity {

    /**
     * The caller chooses the id; nothing here generates it.
     */
    @Id
    private String id;
    /**
     * Set only by the constructor; it has no setter, so the direction is fixed once the session
     * exists.
     */
    private String direction;
    private String status;
    private String sourceFormat;
    private String targetFormat;
    private String backupId;
    private String diskId;
    private String imageId;
    /**
     * The column is sized for 1024 characters, wider than JPA's default string length of 255.
     */
    @Column(length = 1024)
    private String proxyUrl;
    private String zstackAccountUuid;
    private String directStorageMode;
    private String directStorageType;
    @Column(length = 1024)
    private String directWorkspacePath;
    /** JSON object describing the bound direct workspace. */
    @Column(columnDefinition = "TEXT")
    private String directWorkspaceMetadata;
    private long createdAt;
    private long updatedAt;

    /**
     * JPA needs this no-arg constructor to load rows.
     */
    protected ImageTransferSessionEntity() {
    }

    public ImageTransferSessionEntity(String id, String direction) {
        this.id = id;
        this.direction = direction;
    }

    /**
     * Runs once, just before the insert, so both times match the moment of persisting rather than
     * of construction.
     */
    @PrePersist
    void onCreate() {
        createdAt = System.currentTimeMillis();
        updatedAt = createdAt;
    }

    /**
     * Runs before each update flush of a changed row; createdAt is left alone.
     */
    @PreUpdate
    void touch() {
        updatedAt = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getDirection() {
        return direction;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores the enum's wire string; a null argument throws NullPointerException, so this setter
     * cannot put status back to null.
     */
    public void setStatus(ImageTransferStatus status) {
        this.status = status.getValue();
    }

    public String getSourceFormat() {
        return sourceFormat;
    }

    public void setSourceFormat(String sourceFormat) {
        this.sourceFormat = sourceFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String backupId) {
        this.backupId = backupId;
    }

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getZstackAccountUuid() {
        return zstackAccountUuid;
    }

    public void setZstackAccountUuid(String zstackAccountUuid) {
        this.zstackAccountUuid = zstackAccountUuid;
    }

    public String getDirectStorageMode() {
        return directStorageMode;
    }

    public void setDirectStorageMode(String directStorageMode) {
        this.directStorageMode = directStorageMode;
    }

    public String getDirectStorageType() {
        return directStorageType;
    }

    public void setDirectStorageType(String directStorageType) {
        this.directStorageType = directStorageType;
    }

    public String getDirectWorkspacePath() {
        return directWorkspacePath;
    }

    public void setDirectWorkspacePath(String directWorkspacePath) {
        this.directWorkspacePath = directWorkspacePath;
    }

    public String getDirectWorkspaceMetadata() {
        return directWorkspaceMetadata;
    }

    public void setDirectWorkspaceMetadata(String directWorkspaceMetadata) {
        this.directWorkspaceMetadata = directWorkspaceMetadata;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
