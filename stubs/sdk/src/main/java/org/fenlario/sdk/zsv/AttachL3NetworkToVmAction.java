// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class AttachL3NetworkToVmAction extends org.fenlario.sdk.cloud.AttachL3NetworkToVmAction {
    public String driverType;
}
