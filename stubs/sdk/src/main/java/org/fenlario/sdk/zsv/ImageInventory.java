// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class ImageInventory extends org.fenlario.sdk.cloud.ImageInventory {
}
