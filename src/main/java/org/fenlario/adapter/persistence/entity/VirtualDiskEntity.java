/*
 * JPA entity for one disk row in adapter_virtual_disk, keyed by the disk id string. Sizes and the
 * bootable flag are stored as strings, so callers convert them to numbers or booleans themselves.
 * The direct workspace fields hold the mode, the type, a path of up to 1024 characters and JSON
 * metadata text. It has no timestamps or lifecycle callbacks.
 */
package org.fenlario.adapter.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A disk known to the adapter by its oVirt disk id, with the direct workspace (platform volume
 * served over NBD) prepared for it. Sizes are byte counts kept as text.
 */
@Entity
@Table(name = "adapter_virtual_disk")
public class VirtualDiskEntity {

    /**
     * Primary key. A setter exists, but change it only before the row is first persisted, because
     * JPA does not allow the identifier of a persisted entity to change.
     */
    @Id
    private String id;
    private String name;
    /**
     * A byte count as decimal text. Compare sizes only after parsing them, since string order
     * differs from numeric order: "9" sorts after "10".
     */
    private String provisionedSize;
    private String initialSize;
    private String format;
    private String bootable;
    private String storageDomainId;
    private String directStorageMode;
    private String directStorageType;
    @Column(length = 1024)
    private String directWorkspacePath;
    /** JSON object describing the prepared direct workspace. */
    @Column(columnDefinition = "TEXT")
    private String directWorkspaceMetadata;

    /**
     * JPA needs this no-arg constructor to load rows.
     */
    protected VirtualDiskEntity() {
    }

    /**
     * Sets only the id, name and provisioned size; the other fields start as null.
     */
    public VirtualDiskEntity(String id, String name, String provisionedSize) {
        this.id = id;
        this.name = name;
        this.provisionedSize = provisionedSize;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvisionedSize() {
        return provisionedSize;
    }

    public void setProvisionedSize(String provisionedSize) {
        this.provisionedSize = provisionedSize;
    }

    public String getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(String initialSize) {
        this.initialSize = initialSize;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setBootable(String bootable) {
        this.bootable = bootable;
    }

    public String getStorageDomainId() {
        return storageDomainId;
    }

    public void setStorageDomainId(String storageDomainId) {
        this.storageDomainId = storageDomainId;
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
}
