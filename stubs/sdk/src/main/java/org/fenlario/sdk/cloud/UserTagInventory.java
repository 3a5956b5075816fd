// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class UserTagInventory {
    private String uuid;
    private String tag;
    private String resourceUuid;
    private String tagPatternUuid;
    private TagPatternInventory tagPattern;

    public String getUuid() { return uuid; }
    public String getTag() { return tag; }
    public String getResourceUuid() { return resourceUuid; }
    public String getTagPatternUuid() { return tagPatternUuid; }
    public TagPatternInventory getTagPattern() { return tagPattern; }
}
