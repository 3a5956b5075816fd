// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class DetachL3NetworkFromVmAction extends AbstractAction {
    public String vmNicUuid;
}
