package de.priritor.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

/**
 * Builds the where clause of an active objects query from conditions whose values are query parameters. A condition
 * without a value (a null value, a null or empty list) is left out, so optional filters can be written in one
 * expression:
 * <pre>
 * QueryUtil.create(and(where("STATUS_ID = ?", id), or(where("NAME LIKE ?", containing(search)), ...)))
 * </pre>
 */
public final class QueryUtil {

    private QueryUtil() {
    }

    /**
     * A piece of a where clause with its parameters; an empty condition has no clause.
     */
    public static final class Condition {
        /**
         * One shared instance; its parameter list is the immutable empty list.
         */
        private static final Condition EMPTY = new Condition(null, Collections.emptyList());

        private final String clause;
        private final List<Object> parameters;

        private Condition(@Nullable String clause, List<Object> parameters) {
            this.clause = clause;
            this.parameters = parameters;
        }

        public boolean isEmpty() {
            return clause == null;
        }

        @Nullable
        public String getClause() {
            return clause;
        }

        public List<Object> getParameters() {
            return parameters;
        }
    }

    /**
     * The clause with one "?" for the parameter; left out if the parameter is null. An enum is passed by its name.
     */
    @Nonnull
    public static Condition where(@Nonnull String clause, @Nullable Object parameter) {
        // Only null leaves the condition out; "" is still a value. An enum is bound as its name(),
        // not its ordinal.
        return parameter == null ? Condition.EMPTY : new Condition(clause.trim(), Collections.singletonList(asParameter(parameter)));
    }

    /**
     * The clause for any of the values, e.g. any("OPERATION = ?", [A, B]) is "(OPERATION = ? OR OPERATION = ?)";
     * left out if the list is null or empty.
     */
    @Nonnull
    public static Condition any(@Nonnull String clause, @Nullable List<?> values) {
        if (values == null) {
            return Condition.EMPTY;
        }
        // An empty list gives or() of nothing, so EMPTY. Null items are dropped by where, so [A,
        // null] gives the bare "OPERATION = ?" with one parameter.
        return or(values.stream().map(value -> where(clause, value)).toArray(Condition[]::new));
    }

    /**
     * All of the conditions that are not empty.
     */
    @Nonnull
    public static Condition and(@Nonnull Condition... conditions) {
        return join(" AND ", conditions);
    }

    /**
     * Any of the conditions that are not empty.
     */
    @Nonnull
    public static Condition or(@Nonnull Condition... conditions) {
        return join(" OR ", conditions);
    }

    private static Condition join(String operator, Condition... conditions) {
        // Null conditions are skipped like empty ones.
        List<Condition> present = Arrays.stream(conditions).filter(Objects::nonNull).filter(c -> !c.isEmpty())
                .collect(Collectors.toList());
        if (present.isEmpty()) {
            return Condition.EMPTY;
        }
        // A single present condition is returned as it is, without parentheses.
        if (present.size() == 1) {
            return present.get(0);
        }
        // Parameters are collected in the same order as the clauses are joined, so they stay in
        // line with the "?" marks. For example, and(where("a = ?", 1), or(where("b = ?", 2),
        // where("c = ?", 3))) gives "(a = ?) AND ((b = ?) OR (c = ?))" with [1, 2, 3].
        List<Object> parameters = new ArrayList<>();
        present.forEach(condition -> parameters.addAll(condition.parameters));
        // Each part is put in parentheses so that an OR inside an AND keeps its grouping.
        String clause = present.stream().map(condition -> "(" + condition.clause + ")").collect(Collectors.joining(operator));
        return new Condition(clause, parameters);
    }

    /**
     * The LIKE pattern for values that contain the text, lower case as the searched columns are stored; null for a
     * null or empty text, so the search is left out.
     */
    @Nullable
    public static String containing(@Nullable String text) {
        // For example, "Ab" gives "%ab%". Locale.ROOT keeps the result the same whatever the
        // default locale is.
        return StringUtil.isNullOrEmpty(text) ? null : "%" + text.toLowerCase(Locale.ROOT) + "%";
    }

    /**
     * A select query with the condition as its where clause; an empty condition selects all rows.
     */
    @Nonnull
    public static Query create(@Nonnull Condition condition) {
        Query query = Query.select();
        // The parameters are passed in clause order as the varargs of where.
        return condition.isEmpty() ? query : query.where(condition.clause, condition.parameters.toArray());
    }

    private static Object asParameter(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }
}
