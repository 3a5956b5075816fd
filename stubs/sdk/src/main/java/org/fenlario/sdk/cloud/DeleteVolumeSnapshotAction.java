// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class DeleteVolumeSnapshotAction extends AbstractAction {
    public String uuid;
    public String scope;
    public String direction;
    public String deleteMode;
}
