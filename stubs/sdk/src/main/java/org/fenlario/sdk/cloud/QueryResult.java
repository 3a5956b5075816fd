// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class QueryResult<T> {
    private List<T> inventories;
    private Long total;

    public List<T> getInventories() { return inventories; }
    public Long getTotal() { return total; }
}
