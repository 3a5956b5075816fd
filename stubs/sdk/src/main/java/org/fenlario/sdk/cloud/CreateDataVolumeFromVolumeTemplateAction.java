// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class CreateDataVolumeFromVolumeTemplateAction extends AbstractAction {
    public String imageUuid;
    public String name;
    public String primaryStorageUuid;
}
