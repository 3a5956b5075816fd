// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class ExportNbdVolumesAction extends AbstractAction {
    public String vmInstanceUuid;
    public List<String> volumeUuids;
    public boolean force;
}
