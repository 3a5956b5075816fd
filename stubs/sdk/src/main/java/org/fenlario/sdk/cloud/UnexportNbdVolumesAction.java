// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class UnexportNbdVolumesAction extends AbstractAction {
    public String vmInstanceUuid;
    public List<String> volumeUuids;
}
