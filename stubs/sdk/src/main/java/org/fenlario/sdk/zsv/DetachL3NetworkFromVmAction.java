// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class DetachL3NetworkFromVmAction extends org.fenlario.sdk.cloud.DetachL3NetworkFromVmAction {
}
