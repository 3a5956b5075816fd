// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class ZQLQueryReturn {
    private List<Object> inventories;
    private Long total;

    public List<Object> getInventories() { return inventories; }
    public Long getTotal() { return total; }
}
