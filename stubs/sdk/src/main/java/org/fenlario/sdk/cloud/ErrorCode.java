// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class ErrorCode {
    public String code;
    public String description;
    public String details;
}
