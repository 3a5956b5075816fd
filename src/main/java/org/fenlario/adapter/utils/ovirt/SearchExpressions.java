package org.fenlario.adapter.utils.ovirt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * oVirt search text: OR groups of AND terms, each term {@code field<op>value}. Parentheses around
 * groups and terms are dropped, so "(cluster=X and name=a) or (cluster=X and name=b)" gives two
 * groups of two terms. Operators come out in the platform's condition syntax ({@code =}, {@code !=},
 * {@code >}, {@code <}, {@code >=}, {@code <=}, {@code ?=} and {@code !?=} with a comma list,
 * {@code ~=} and {@code !~=} for like, {@code is null}, {@code not null}). Values match ignoring
 * case, with {@code *} as a wildcard ({@code %} too for like).
 */
public final class SearchExpressions {

    /** group(1) field, group(2) raw operator, group(3) value (empty for the null checks). */
    public static final Pattern SEARCH_PATTERN = Pattern.compile(
            "(?i)^\\s*([A-Za-z_][\\w.]*)\\s*(!\\?=|\\?=|!~=|~=|!=|>=|<=|=|>|<|\\s+is\\s+not\\s+null|\\s+is\\s+null|\\s+not\\s+null)\\s*(.*?)\\s*$");

    private SearchExpressions() {
    }

    /**
     * Whether an item meets the search: some OR group whose AND terms all hold for the item's
     * field values (the function gives null for an unknown field, which fails its term, as does a
     * term that does not parse). A blank search matches everything.
     */
    public static boolean matchesSearch(String search, Function<String, String> fieldValue) {
        List<String> groups = splitOrGroups(search);
        if (groups.isEmpty()) {
            return true;
        }
        for (String group : groups) {
            boolean matchedGroup = true;
            for (String expression : splitAndTerms(group)) {
                Matcher matcher = SEARCH_PATTERN.matcher(expression);
                String actual = matcher.matches() ? fieldValue.apply(matcher.group(1).toLowerCase(Locale.ROOT)) : null;
                if (actual == null || !matches(actual, matcher.group(2), normalizeValue(matcher.group(2), unquote(matcher.group(3))))) {
                    matchedGroup = false;
                    break;
                }
            }
            if (matchedGroup) {
                return true;
            }
        }
        return false;
    }

    private static String unquote(String value) {
        String unquoted = value != null ? value.trim() : "";
        if (unquoted.length() > 1 && (unquoted.startsWith("\"") && unquoted.endsWith("\"")
                || unquoted.startsWith("'") && unquoted.endsWith("'"))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted;
    }

    /** The OR groups of a search; empty for a blank search. */
    public static List<String> splitOrGroups(String search) {
        return splitOn(search, "or");
    }

    /** The AND terms of one group. */
    public static List<String> splitAndTerms(String group) {
        return splitOn(group, "and");
    }

    /** Lower case, single spaces; "is not null" becomes "not null". */
    public static String normalizeOperator(String rawOp) {
        String op = rawOp == null ? "" : rawOp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return "is not null".equals(op) ? "not null" : op;
    }

    /**
     * The value as the operator needs it: a trimmed comma list for {@code ?=}, {@code %} for the
     * {@code *} wildcard of like, nothing for the null checks.
     */
    public static String normalizeValue(String rawOp, String value) {
        String op = normalizeOperator(rawOp);
        String v = value == null ? "" : value.trim();
        if (op.endsWith("null")) {
            return "";
        }
        if (op.endsWith("?=")) {
            return String.join(",", listOf(v));
        }
        return op.endsWith("~=") ? v.replace('*', '%') : v;
    }

    public static boolean isNegated(String op) {
        String o = normalizeOperator(op);
        return "!=".equals(o) || "!?=".equals(o) || "!~=".equals(o);
    }

    public static boolean matches(String actual, String op, String expected) {
        String o = normalizeOperator(op);
        switch (o) {
            case "=": return valueMatches(actual, expected);
            case "!=": return !valueMatches(actual, expected);
            case "?=": return listOf(expected).stream().anyMatch(e -> valueMatches(actual, e));
            case "!?=": return listOf(expected).stream().noneMatch(e -> valueMatches(actual, e));
            case "~=": return like(actual, expected);
            case "!~=": return !like(actual, expected);
            case "is null": return actual == null || actual.trim().isEmpty();
            case "not null": return actual != null && !actual.trim().isEmpty();
            case ">": case "<": case ">=": case "<=": return ordered(actual, o, expected);
            default: return false;
        }
    }

    /**
     * A field with several values: a negated operator must hold for every value, any other for
     * one; the null checks test whether there is a value at all.
     */
    public static boolean evaluate(Collection<String> actualValues, String op, String expected) {
        String o = normalizeOperator(op);
        if ("is null".equals(o) || "not null".equals(o)) {
            return actualValues.isEmpty() == "is null".equals(o);
        }
        if (isNegated(o)) {
            return actualValues.stream().allMatch(v -> matches(v, o, expected));
        }
        return anyMatch(actualValues, o, expected);
    }

    public static boolean anyMatch(Collection<String> values, String op, String expected) {
        return values != null && values.stream().anyMatch(v -> matches(v, op, expected));
    }

    /** Equal ignoring case; {@code *} in the expected value matches any text. */
    public static boolean valueMatches(String actual, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        return wildcard(expected, "*").matcher(actual).matches();
    }

    private static boolean like(String actual, String expected) {
        return actual != null && expected != null && wildcard(expected, "*%").matcher(actual).matches();
    }

    private static boolean ordered(String actual, String op, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        int cmp;
        try {
            cmp = new BigDecimal(actual.trim()).compareTo(new BigDecimal(expected.trim()));
        } catch (NumberFormatException e) {
            cmp = actual.compareToIgnoreCase(expected);
        }
        switch (op) {
            case ">": return cmp > 0;
            case "<": return cmp < 0;
            case ">=": return cmp >= 0;
            default: return cmp <= 0;
        }
    }

    private static Pattern wildcard(String expected, String wildcards) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : expected.toCharArray()) {
            if (wildcards.indexOf(c) >= 0) {
                regex.append(Pattern.quote(literal.toString())).append(".*");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        regex.append(Pattern.quote(literal.toString()));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static List<String> listOf(String value) {
        List<String> items = new ArrayList<>();
        for (String item : (value == null ? "" : value).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * Splits at the keyword standing alone between spaces, outside quotes; each part loses its
     * surrounding parentheses, and blank parts are dropped.
     */
    private static List<String> splitOn(String text, String keyword) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return parts;
        }
        StringBuilder current = new StringBuilder();
        char quote = 0;
        int n = text.length();
        int k = keyword.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if ((c == '"' || c == '\'') && (i == 0 || "=<>~( ".indexOf(text.charAt(i - 1)) >= 0)) {
                quote = c;
            } else if (Character.isWhitespace(c) && i + k + 1 < n && text.regionMatches(true, i + 1, keyword, 0, k)
                    && Character.isWhitespace(text.charAt(i + k + 1))) {
                addPart(parts, current.toString());
                current.setLength(0);
                i += k;
                continue;
            }
            current.append(c);
        }
        addPart(parts, current.toString());
        return parts;
    }

    private static void addPart(List<String> parts, String part) {
        String p = part.trim();
        while (p.startsWith("(")) {
            p = p.substring(1).trim();
        }
        while (p.endsWith(")") && count(p, '(') < count(p, ')')) {
            p = p.substring(0, p.length() - 1).trim();
        }
        if (!p.isEmpty()) {
            parts.add(p);
        }
    }

    private static long count(String text, char c) {
        return text.chars().filter(ch -> ch == c).count();
    }
}
