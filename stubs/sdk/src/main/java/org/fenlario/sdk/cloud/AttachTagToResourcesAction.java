// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class AttachTagToResourcesAction extends AbstractAction {
    public String tagUuid;
    public List<String> resourceUuids;
}
