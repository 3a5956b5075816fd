// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class CreateDataVolumeAction extends AbstractAction {
    public String name;
    public long diskSize;
    public String primaryStorageUuid;
}
