// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class CreateVolumeSnapshotResult extends org.fenlario.sdk.cloud.CreateVolumeSnapshotResult {
}
