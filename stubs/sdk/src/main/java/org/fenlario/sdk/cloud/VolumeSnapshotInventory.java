// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.sql.Timestamp;

public class VolumeSnapshotInventory {
    private String uuid;
    private String name;
    private Timestamp createDate;

    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public Timestamp getCreateDate() { return createDate; }
}
