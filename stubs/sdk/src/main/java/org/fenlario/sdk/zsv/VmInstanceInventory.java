// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

import java.util.List;

public class VmInstanceInventory extends org.fenlario.sdk.cloud.VmInstanceInventory {
    private List<VmNicInventory> vmNics;

    @Override
    public List<VmNicInventory> getVmNics() { return vmNics; }
}
