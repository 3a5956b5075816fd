// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class CreateVmInstanceResult extends org.fenlario.sdk.cloud.InventoryResult<VmInstanceInventory> {
}
