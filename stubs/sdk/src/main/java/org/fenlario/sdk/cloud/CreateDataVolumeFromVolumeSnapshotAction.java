// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class CreateDataVolumeFromVolumeSnapshotAction extends AbstractAction {
    public String volumeSnapshotUuid;
    public String name;
    public String primaryStorageUuid;
}
