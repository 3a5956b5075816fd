// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class DeleteImageAction extends AbstractAction {
    public String uuid;
}
