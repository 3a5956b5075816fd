// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class CreateVolumeSnapshotAction extends AbstractAction {
    public String volumeUuid;
    public String name;
    public String description;
}
