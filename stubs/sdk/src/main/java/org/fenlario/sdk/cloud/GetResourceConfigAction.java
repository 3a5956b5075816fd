// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class GetResourceConfigAction extends AbstractAction {
    public String category;
    public String name;
    public String resourceUuid;
}
