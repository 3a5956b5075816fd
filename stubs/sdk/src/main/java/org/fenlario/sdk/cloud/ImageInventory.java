// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class ImageInventory {
    private String uuid;
    private String name;
    private String url;
    private String status;
    private List<ImageBackupStorageRefInventory> backupStorageRefs;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getStatus() { return status; }
    public List<ImageBackupStorageRefInventory> getBackupStorageRefs() { return backupStorageRefs; }
}
