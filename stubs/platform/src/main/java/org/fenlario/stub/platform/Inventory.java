// Stand-in for the platform management server: its inventory in memory, queried with the platform's condition strings and ZQL.
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.fenlario.stub.platform.PlatformServer.MAPPER;

/** Inventories by kind (the seed file's top-level keys, e.g. {@code VmInstance}), in insertion order. */
class Inventory {

    // Longer operators first, so that "!=" is not read as "=".
    private static final String[] OPERATORS = {"!?=", "?=", "!=", "<=", ">=", "~=", "=", "<", ">"};
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Only the form "query Kind[.field] where ..." is accepted, so a ZQL with no where clause
     * fails here as unsupported, while the platform's ZQL also takes a bare "query Kind".
     */
    private static final Pattern ZQL = Pattern.compile(
            "query (\\w+)(?:\\.([\\w.]+))? where (.+?)(?: return with \\(total\\))?(?: order by ([\\w.]+) (asc|desc))?"
                    + "(?: limit (\\d+))?(?: offset (\\d+))?");
    private static final Pattern IN_SUBQUERY = Pattern.compile("([\\w.]+) (not in|in) \\((.+)\\)");

    private final Map<String, List<ObjectNode>> kinds = new LinkedHashMap<>();

    Inventory(Path seedFile) throws IOException {
        MAPPER.readTree(seedFile.toFile()).fields().forEachRemaining(kind -> {
            List<ObjectNode> objects = list(kind.getKey());
            kind.getValue().forEach(o -> objects.add((ObjectNode) o));
        });
    }

    /** The stored objects of a kind; state-changing actions add, change or remove them here. */
    List<ObjectNode> list(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** The stored object of a kind by uuid; a missing one fails with the platform's "not found" text. */
    ObjectNode find(String kind, String uuid) {
        return list(kind).stream().filter(o -> uuid.equals(o.path("uuid").asText())).findFirst()
                .orElseThrow(() -> new PlatformServer.ApiException("SYS.1002", kind + " " + uuid + " not found"));
    }

    static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Copies of the objects of a kind, with their joined fields, that meet every condition (null: all). */
    List<ObjectNode> select(String kind, List<String> conditions) {
        return list(kind).stream().map(o -> view(kind, o))
                .filter(o -> conditions == null || conditions.stream().allMatch(c -> matches(o, c)))
                .collect(Collectors.toList());
    }

    /** A query action: conditions, sortBy, sortDirection, start and limit of the body. */
    ObjectNode query(String kind, JsonNode body) {
        List<String> conditions = new ArrayList<>();
        body.path("conditions").forEach(c -> conditions.add(c.asText()));
        // The body's count and replyWithCount are ignored, so this stub always returns the page
        // together with total, while the platform returns only total when count is set.
        return page(select(kind, conditions), body.path("sortBy").asText(null), body.path("sortDirection").asText("asc"),
                body.hasNonNull("start") ? body.get("start").asInt() : null,
                body.hasNonNull("limit") ? body.get("limit").asInt() : null);
    }

    /** {@code query Kind where a='x' and b not in (query Other.field where ...) return with (total) order by f asc limit N offset M}. */
    ObjectNode zql(String text) {
        Matcher m = zqlMatcher(text);
        return page(select(m.group(1), where(m.group(3))), m.group(4), m.group(5),
                m.group(7) != null ? Integer.valueOf(m.group(7)) : null, m.group(6) != null ? Integer.valueOf(m.group(6)) : null);
    }

    // Derived fields the platform fills from other inventories.
    private ObjectNode view(String kind, ObjectNode stored) {
        ObjectNode o = stored.deepCopy();
        if ("VmInstance".equals(kind)) {
            o.putArray("vmNics").addAll(select("VmNic", List.of("vmInstanceUuid=" + o.path("uuid").asText())));
        } else if ("UserTag".equals(kind)) {
            select("TagPattern", List.of("uuid=" + o.path("tagPatternUuid").asText())).forEach(p -> o.set("tagPattern", p));
        }
        return o;
    }

    private ObjectNode page(List<ObjectNode> found, String sortBy, String direction, Integer start, Integer limit) {
        if (sortBy != null && !sortBy.isEmpty()) {
            Comparator<ObjectNode> order = Comparator.comparing(o -> values(o, sortBy).stream().findFirst().orElse(null), Inventory::compare);
            found.sort("desc".equalsIgnoreCase(direction) ? order.reversed() : order);
        }
        int from = Math.min(start != null ? Math.max(start, 0) : 0, found.size());
        int to = limit != null ? Math.min(found.size(), from + Math.max(limit, 0)) : found.size();
        ObjectNode result = MAPPER.createObjectNode();
        result.putArray("inventories").addAll(found.subList(from, to));
        result.put("total", found.size());
        return result;
    }

    private Matcher zqlMatcher(String text) {
        Matcher m = ZQL.matcher(text.trim());
        if (!m.matches()) {
            throw new PlatformServer.ApiException("SYS.1003", "unsupported ZQL: " + text);
        }
        return m;
    }

    // ZQL criteria as condition strings; a sub-query becomes the list of the values it returns.
    private List<String> where(String clause) {
        List<String> conditions = new ArrayList<>();
        // Criteria are split only on "and". An "or" stays inside one condition and is read as part
        // of its value, while the platform's ZQL treats it as a second criterion.
        for (String part : splitAnd(clause)) {
            Matcher in = IN_SUBQUERY.matcher(part);
            if (in.matches()) {
                Matcher sub = zqlMatcher(in.group(3));
                String field = sub.group(2) != null ? sub.group(2) : "uuid";
                String values = select(sub.group(1), where(sub.group(3))).stream()
                        .flatMap(o -> values(o, field).stream()).collect(Collectors.joining(","));
                conditions.add(in.group(1) + ("not in".equals(in.group(2)) ? "!?=" : "?=") + values);
            } else {
                conditions.add(part.replace("'", ""));
            }
        }
        return conditions;
    }

    private static List<String> splitAnd(String clause) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i < clause.length(); i++) {
            char c = clause.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && clause.startsWith(" and ", i)) {
                parts.add(clause.substring(from, i).trim());
                from = i + 5;
            }
        }
        parts.add(clause.substring(from).trim());
        return parts;
    }

    private static boolean matches(JsonNode o, String condition) {
        String c = condition.trim();
        if (c.endsWith(" is null")) {
            return values(o, c.substring(0, c.length() - 8).trim()).isEmpty();
        }
        if (c.endsWith(" not null")) {
            return !values(o, c.substring(0, c.length() - 9).trim()).isEmpty();
        }
        for (int i = 0; i < c.length(); i++) {
            for (String op : OPERATORS) {
                if (c.startsWith(op, i)) {
                    return test(values(o, c.substring(0, i).trim()), op, c.substring(i + op.length()).trim());
                }
            }
        }
        throw new PlatformServer.ApiException("SYS.1004", "invalid condition " + condition);
    }

    private static boolean test(List<String> actual, String op, String value) {
        List<String> list = Arrays.asList(value.split(","));
        switch (op) {
            case "?=":
                return actual.stream().anyMatch(a -> list.stream().anyMatch(v -> compare(a, v) == 0));
            case "!?=":
                return actual.stream().noneMatch(a -> list.stream().anyMatch(v -> compare(a, v) == 0));
            case "!=":
                return actual.stream().noneMatch(a -> compare(a, value) == 0);
            case "~=":
                Pattern like = Pattern.compile(Arrays.stream(value.split("%", -1)).map(Pattern::quote)
                        .collect(Collectors.joining(".*")), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                return actual.stream().anyMatch(a -> like.matcher(a).matches());
            case "<":
                return actual.stream().anyMatch(a -> compare(a, value) < 0);
            case ">":
                return actual.stream().anyMatch(a -> compare(a, value) > 0);
            case "<=":
                return actual.stream().anyMatch(a -> compare(a, value) <= 0);
            case ">=":
                return actual.stream().anyMatch(a -> compare(a, value) >= 0);
            default:
                return actual.stream().anyMatch(a -> compare(a, value) == 0);
        }
    }

    // The non-null leaf values at a dotted path; lists on the way are walked element by element.
    private static List<String> values(JsonNode o, String path) {
        List<JsonNode> nodes = List.of(o);
        for (String field : path.split("\\.")) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode node : nodes) {
                JsonNode child = node.path(field);
                if (child instanceof ArrayNode) {
                    child.forEach(next::add);
                } else {
                    next.add(child);
                }
            }
            nodes = next;
        }
        return nodes.stream().filter(n -> n.isValueNode() && !n.isNull()).map(JsonNode::asText).collect(Collectors.toList());
    }

    // Numbers compare numerically when both sides are numbers, text otherwise; null sorts first.
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (NUMBER.matcher(a).matches() && NUMBER.matcher(b).matches()) {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        }
        return a.compareTo(b);
    }
}
