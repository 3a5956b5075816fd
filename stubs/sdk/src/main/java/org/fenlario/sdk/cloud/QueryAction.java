// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public abstract class QueryAction extends AbstractAction {
    public List<String> conditions;
    public Integer start;
    public Integer limit;
    public String sortBy;
    public String sortDirection;
}
