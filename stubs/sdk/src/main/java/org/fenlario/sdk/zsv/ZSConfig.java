// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class ZSConfig extends org.fenlario.sdk.cloud.ZSConfig {

    public ZSConfig(String host, int port) {
        super(host, port);
    }
}
