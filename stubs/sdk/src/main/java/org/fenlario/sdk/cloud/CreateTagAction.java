// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class CreateTagAction extends AbstractAction {
    public String name;
    public String value;
    public String description;
    public String color;
    public String type;
}
