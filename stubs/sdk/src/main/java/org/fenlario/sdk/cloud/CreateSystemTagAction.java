// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class CreateSystemTagAction extends AbstractAction {
    public String resourceUuid;
    public String resourceType;
    public String tag;
}
