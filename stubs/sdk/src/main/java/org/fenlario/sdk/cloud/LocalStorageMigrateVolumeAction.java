// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class LocalStorageMigrateVolumeAction extends AbstractAction {
    public String volumeUuid;
    public String destHostUuid;
}
