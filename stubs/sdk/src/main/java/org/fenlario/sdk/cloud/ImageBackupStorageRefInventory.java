// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class ImageBackupStorageRefInventory {
    private String backupStorageUuid;
    private String installPath;

    public String getBackupStorageUuid() { return backupStorageUuid; }
    public String getInstallPath() { return installPath; }
}
