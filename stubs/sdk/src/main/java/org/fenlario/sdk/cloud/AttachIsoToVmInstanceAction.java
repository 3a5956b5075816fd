// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class AttachIsoToVmInstanceAction extends AbstractAction {
    public String vmInstanceUuid;
    public String isoUuid;
}
