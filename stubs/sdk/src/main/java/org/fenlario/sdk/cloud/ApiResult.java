// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import com.fasterxml.jackson.databind.JsonNode;

public class ApiResult {
    public ErrorCode error;
    JsonNode result;

    public ApiResult() {
    }

    protected ApiResult(ApiResult from) {
        this.error = from.error;
        this.result = from.result;
    }

    public <T> T getResult(Class<T> type) {
        return result == null || result.isNull() ? null : AbstractAction.MAPPER.convertValue(result, type);
    }
}
