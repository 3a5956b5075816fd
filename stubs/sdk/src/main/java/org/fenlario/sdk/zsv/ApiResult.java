// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.zsv;

public class ApiResult extends org.fenlario.sdk.cloud.ApiResult {

    public ApiResult(org.fenlario.sdk.cloud.ApiResult from) {
        super(from);
    }
}
