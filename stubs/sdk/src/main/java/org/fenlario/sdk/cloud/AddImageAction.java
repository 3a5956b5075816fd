// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class AddImageAction extends AbstractAction {
    public String name;
    public String url;
    public String format;
    public String mediaType;
    public String platform;
    public List<String> backupStorageUuids;
}
