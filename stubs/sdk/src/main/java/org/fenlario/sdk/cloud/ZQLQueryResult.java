// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class ZQLQueryResult {
    private List<ZQLQueryReturn> results;

    public List<ZQLQueryReturn> getResults() { return results; }
}
