// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;
import java.util.Map;

public class ExportNbdVolumesResult {
    private List<Map<String, Object>> volumeInfos;

    public List<Map<String, Object>> getVolumeInfos() { return volumeInfos; }
}
