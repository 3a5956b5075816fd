// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class ZSConfig {
    private final String host;
    private final int port;

    public ZSConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
