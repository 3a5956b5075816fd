package org.fenlario.adapter.utils.ovirt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging of an oVirt list request: the {@code max} parameter and the {@code sortby <field>
 * [asc|desc]} and {@code page <n>} clauses of the search text, which are removed from the search.
 * Page n with max m starts at (n - 1) * m.
 */
public final class PagingParams {

    private static final Pattern SORT_BY = Pattern.compile("(?i)(?:^|\\s)sortby\\s+(\\S+)(?:\\s+(asc|desc))?(?=\\s|$)");
    private static final Pattern PAGE = Pattern.compile("(?i)(?:^|\\s)page\\s+(\\d+)(?=\\s|$)");

    private final String search;
    private final Integer start;
    private final Integer limit;
    private final String sortBy;
    private final String sortDirection;

    private PagingParams(String search, Integer start, Integer limit, String sortBy, String sortDirection) {
        this.search = search;
        this.start = start;
        this.limit = limit;
        this.sortBy = sortBy;
        this.sortDirection = sortDirection;
    }

    public static PagingParams of(Integer max, String search) {
        String text = search != null ? search : "";
        String sortBy = null;
        String sortDirection = null;
        Matcher sort = SORT_BY.matcher(text);
        if (sort.find()) {
            sortBy = sort.group(1);
            sortDirection = sort.group(2) != null ? sort.group(2).toLowerCase(Locale.ROOT) : null;
            text = text.substring(0, sort.start()) + text.substring(sort.end());
        }
        Integer page = null;
        Matcher pageMatcher = PAGE.matcher(text);
        if (pageMatcher.find()) {
            page = Integer.valueOf(pageMatcher.group(1));
            text = text.substring(0, pageMatcher.start()) + text.substring(pageMatcher.end());
        }
        Integer start = page != null && page > 0 && max != null && max > 0 ? (page - 1) * max : null;
        text = text.trim();
        return new PagingParams(text.isEmpty() ? null : text, start, max, sortBy, sortDirection);
    }

    /** The search without its paging and sorting clauses; null when nothing is left. */
    public String getSearch() { return search; }
    public Integer getStart() { return start; }
    public Integer getLimit() { return limit; }
    public String getSortBy() { return sortBy; }
    public String getSortDirection() { return sortDirection; }

    /** The page of the items: from the start, at most the limit (a missing or non-positive max: no limit). */
    public <T> List<T> page(List<T> items) {
        int from = start != null ? Math.max(0, start) : 0;
        int to = limit != null && limit > 0 ? Math.min(items.size(), from + limit) : items.size();
        return from >= to ? Collections.emptyList() : new ArrayList<>(items.subList(from, to));
    }

    /** True when a start or a limit was given. */
    public boolean isPaginated() { return start != null || limit != null; }
}
