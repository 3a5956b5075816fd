// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class ReconnectPrimaryStorageAction extends org.fenlario.sdk.cloud.ReconnectPrimaryStorageAction {
}
