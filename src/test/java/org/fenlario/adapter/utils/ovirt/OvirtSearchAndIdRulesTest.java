/*
 * Pins down several small rules: disk GUID encoding, splitting and matching of search expressions,
 * paging parameters built from a max and search clauses, and VM state mapping.
 */
package org.fenlario.adapter.utils.ovirt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

class OvirtSearchAndIdRulesTest {

    @Test
    void guidEncodeDecodeAndRejectsNonGuids() {
        String raw = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";
        String guid = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";
        // toGuid inserts dashes in 8-4-4-4-12 groups and lower-cases; fromGuid trims, lower-cases
        // and drops dashes, and returns a raw 32-digit form unchanged.
        assertEquals(guid, DiskGuidCodec.toGuid(raw.toUpperCase()));
        assertEquals(raw, DiskGuidCodec.fromGuid(" " + guid.toUpperCase() + " "));
        assertEquals(raw, DiskGuidCodec.fromGuid(raw));
        // Names, commas, the empty string, null and a GUID with one extra digit all throw
        // IllegalArgumentException.
        for (String bad : Arrays.asList("web-vm", "a,b", "", null, guid + "0")) {
            assertThrows(IllegalArgumentException.class, () -> DiskGuidCodec.fromGuid(bad));
        }
    }

    @Test
    void scopedSearchSplitsIntoPlainTerms() {
        // The quoted 'b or c' stays whole, so only the unquoted or splits the two groups; outer
        // parentheses are dropped before splitting on and.
        String scoped = "(cluster=X and name=a) or (cluster=X and name='b or c')";
        List<String> groups = SearchExpressions.splitOrGroups(scoped);
        assertEquals(2, groups.size());
        assertEquals(Arrays.asList("cluster=X", "name=a"), SearchExpressions.splitAndTerms(groups.get(0)));
        assertEquals(Arrays.asList("cluster=X", "name='b or c'"), SearchExpressions.splitAndTerms(groups.get(1)));
        assertEquals(Arrays.asList("datacenter=X", "status=up"), SearchExpressions.splitAndTerms("(datacenter=X and status=up)"));
        assertTrue(SearchExpressions.splitOrGroups(null).isEmpty());
    }

    @Test
    void operatorsComeOutInConditionSyntax() {
        // The ?= operator takes a comma list, and the spaces after the commas are removed.
        Matcher list = SearchExpressions.SEARCH_PATTERN.matcher("uuid?=a, b");
        assertTrue(list.matches());
        assertEquals("uuid", list.group(1));
        assertEquals("?=", SearchExpressions.normalizeOperator(list.group(2)));
        assertEquals("a,b", SearchExpressions.normalizeValue(list.group(2), list.group(3)));
        // Operator words match regardless of case, and IS NOT null normalizes to not null.
        Matcher isNull = SearchExpressions.SEARCH_PATTERN.matcher("description IS NOT null");
        assertTrue(isNull.matches());
        assertEquals("not null", SearchExpressions.normalizeOperator(isNull.group(2)));
        assertEquals("!?=", SearchExpressions.normalizeOperator("!?="));
        assertTrue(SearchExpressions.isNegated("!?="));
        assertFalse(SearchExpressions.isNegated("?="));
    }

    @Test
    void valuesMatchByOperator() {
        // With =, a * acts as a wildcard and case is ignored, so Web-01 matches web*.
        assertTrue(SearchExpressions.matches("Web-01", "=", "web*"));
        assertFalse(SearchExpressions.matches("db-01", "=", "web*"));
        assertTrue(SearchExpressions.matches("b", "?=", "a,b"));
        assertFalse(SearchExpressions.matches("b", "!?=", "a,b"));
        // > compares as numbers, so 10 > 9 holds, although as strings "10" sorts before "9".
        assertTrue(SearchExpressions.matches("10", ">", "9"));
        assertTrue(SearchExpressions.matches(null, "is null", ""));
        // Over a collection, != is false here because y is one of the elements; an empty
        // collection satisfies is null.
        assertFalse(SearchExpressions.evaluate(Arrays.asList("x", "y"), "!=", "y"));
        assertTrue(SearchExpressions.evaluate(Collections.emptySet(), "is null", ""));
    }

    @Test
    void pagingComesFromMaxAndTheSearchClauses() {
        // The sortby and page clauses are cut from the search; page 3 at 10 per page starts at (3
        // − 1) × 10 = 20.
        PagingParams paging = PagingParams.of(10, "name=a* sortby name desc page 3");
        assertEquals("name=a*", paging.getSearch());
        assertEquals(Integer.valueOf(20), paging.getStart());
        assertEquals(Integer.valueOf(10), paging.getLimit());
        assertEquals("name", paging.getSortBy());
        assertEquals("desc", paging.getSortDirection());
        // A blank search becomes null, and without a max there is no start and no paging; a max
        // alone turns paging on.
        PagingParams none = PagingParams.of(null, "  ");
        assertNull(none.getSearch());
        assertNull(none.getStart());
        assertFalse(none.isPaginated());
        assertTrue(PagingParams.of(5, null).isPaginated());
    }

    @Test
    void vmStatesMapToOvirtStatus() {
        // Unmapped states such as Destroyed give unknown, and so does null.
        assertEquals("up", VmStateMapper.toOvirtState("Running"));
        assertEquals("down", VmStateMapper.toOvirtState("Stopped"));
        assertEquals("powering_up", VmStateMapper.toOvirtState("Starting"));
        assertEquals("unknown", VmStateMapper.toOvirtState("Destroyed"));
        assertEquals("unknown", VmStateMapper.toOvirtState(null));
    }
}
