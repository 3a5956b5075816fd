// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class AttachL3NetworkToVmAction extends AbstractAction {
    public String vmInstanceUuid;
    public String l3NetworkUuid;
    public String staticIp;
    public String vmNicParams;
}
