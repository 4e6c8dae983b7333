/*
 * Builds the filter condition and the sort order for the activity-log search as jOOQ parts, not
 * whole queries. matching starts from the workspace scope and ANDs in the area, free-text search
 * and time bounds only when each is given. orderFields returns the requested sort followed by
 * fixed newest-first tie-breakers. The user, area, sub-area and item names are rebuilt in SQL from
 * the user columns, the ActivitySystemActors and ActivityDisplayLabels maps and the metadata JSON.
 * A query using these parts must therefore have USERS in scope. The SQL uses PostgreSQL's ILIKE,
 * the ->> JSON operator and initcap.
 */
package com.calvitra.activitylog.repository;

import static com.calvitra.documentstore.db.Tables.ACTIVITY_LOG;
import static com.calvitra.documentstore.db.Tables.USERS;

import com.calvitra.activitylog.dto.ActivityLogBounds;
import com.calvitra.activitylog.dto.ActivityLogQuery;
import com.calvitra.activitylog.enums.ActivityLogSort;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.util.ActivityDisplayLabels;
import com.calvitra.activitylog.util.ActivitySystemActors;
import com.calvitra.common.enums.SortDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jooq.CaseConditionStep;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.QueryPart;
import org.jooq.impl.DSL;

/**
 * jOOQ expressions shared by the activity-log search: the filter condition and the sort order.
 * The sort uses the same SQL as the visible names (for example the full user name), so the shown
 * value and the sort column agree.
 */
final class ActivityLogQueryExpressions {

    /**
     * Private constructor: the class only holds static helpers.
     */
    private ActivityLogQueryExpressions() {
    }

    /** The workspace scope plus the optional area, free-text search, and time bounds. */
    static Condition matching(ActivityLogQuery query) {
        Condition condition = workspaceScope(query);
        // A blank area or search is treated like null and adds no filter.
        if (query.area() != null && !query.area().isBlank()) {
            condition = condition.and(ACTIVITY_LOG.AREA.eq(query.area()));
        }
        if (query.search() != null && !query.search().isBlank()) {
            condition = condition.and(searchAnyOf(query.search()));
        }
        if (query.bounds() != null) {
            condition = condition.and(within(query.bounds()));
        }
        return condition;
    }

    /** The rows inside the time bounds, optionally restricted to the bounds' sources. */
    private static Condition within(ActivityLogBounds bounds) {
        // A half-open range [from, to), so one day ending exactly where the next begins never
        // counts an event twice.
        Condition condition = ACTIVITY_LOG.EVENT_TIMESTAMP.ge(bounds.fromInclusive())
                .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(bounds.toExclusive()));
        if (bounds.restrictsSource()) {
            condition = condition.and(ACTIVITY_LOG.SOURCE.in(bounds.sourceNames()));
        }
        return condition;
    }

    /**
     * The workspace filter. When system-wide events are included, events with no workspace are
     * added, identified by their area being {@code SYSTEM} rather than by a workspace id.
     */
    private static Condition workspaceScope(ActivityLogQuery query) {
        Condition ownWorkspace = ACTIVITY_LOG.WORKSPACE_ID.eq(query.workspaceId());
        if (!query.includeSystemWide()) {
            return ownWorkspace;
        }
        // jOOQ nests this OR in parentheses, so the area, search and bounds filters ANDed on in
        // matching also apply to the system-wide rows.
        return ownWorkspace.or(ACTIVITY_LOG.WORKSPACE_ID.isNull()
                .and(ACTIVITY_LOG.AREA.eq(Area.SYSTEM.name())));
    }

    /** The sort and the id tie-breaker, in the order the page reads them. */
    static List<OrderField<?>> orderFields(ActivityLogQuery query) {
        // Any direction other than ASC, including null, sorts descending.
        boolean ascending = query.order() == SortDirection.ASC;

        Field<?> sortField = sortField(query.sort());
        List<OrderField<?>> fields = new ArrayList<>();
        // Only this primary column follows the requested direction; the tie-breakers below stay
        // descending. For example, USER ascending gives display name ascending, then timestamp
        // descending, then id descending.
        fields.add(ascending ? sortField.asc() : sortField.desc());
        // Ties on the sort column arrive newest first.
        if (query.sort() != ActivityLogSort.DATE_TIME) {
            fields.add(ACTIVITY_LOG.EVENT_TIMESTAMP.desc());
        }
        // The id makes the order total, so rows with equal sort values still page
        // deterministically.
        fields.add(ACTIVITY_LOG.ID.desc());
        return fields;
    }

    /**
     * The free-text predicate: a case-insensitive "contains" over the user's name, the item name,
     * and the description.
     */
    private static Condition searchAnyOf(String search) {
        // Example: a search of " 80%_ " is trimmed and escaped to 80\%\_, giving the pattern
        // %80\%\_%. That pattern matches the literal text anywhere in the value, because backslash
        // is PostgreSQL's default LIKE escape.
        String pattern = "%" + escapeLikeWildcards(search.trim()) + "%";
        return ilike(userDisplayName(), pattern)
                .or(ilike(itemName(), pattern))
                .or(ilike(ACTIVITY_LOG.DESCRIPTION, pattern));
    }

    /**
     * The user as shown: first and last name, or, when neither is held, the label
     * {@link ActivitySystemActors} holds for the actor name, or else the raw actor name.
     */
    private static Field<String> userDisplayName() {
        // A missing name part becomes empty and trim removes the leftover space. First name Ann
        // with no last name gives "Ann". No names at all give "", which nullif turns into null so
        // the coalesce moves on to the system label and then the raw actor name.
        Field<String> fullName = DSL.trim(DSL.concat(
                DSL.coalesce(USERS.FIRST_NAME, DSL.val("")), DSL.val(" "),
                DSL.coalesce(USERS.LAST_NAME, DSL.val(""))));
        return DSL.coalesce(DSL.nullif(fullName, DSL.val("")),
                systemActorLabel(), ACTIVITY_LOG.ACTOR_USER_NAME);
    }

    /**
     * The label a system actor is shown under, as a SQL {@code CASE} over the log's actor name,
     * read from {@link ActivitySystemActors}. Null when there are none, so the coalesce in the
     * display name falls through to the raw user name.
     */
    private static Field<String> systemActorLabel() {
        CaseConditionStep<String> chain = null;
        for (Map.Entry<String, String> system : sortedEntries(ActivitySystemActors.labels())) {
            // An actor name with no entry in the map matches no WHEN and the CASE has no ELSE, so
            // it yields null and the display name falls through to the raw actor name as well.
            Condition isThisActor = ACTIVITY_LOG.ACTOR_USER_NAME.eq(system.getKey());
            chain = chain == null
                    ? DSL.when(isThisActor, system.getValue())
                    : chain.when(isThisActor, system.getValue());
        }
        return chain == null ? DSL.<String>castNull(String.class) : chain;
    }

    /** The name of the thing the entry concerns, from {@code metadata.name}. */
    private static Field<String> itemName() {
        // Renders metadata ->> 'name' with the key bound as a parameter; a row whose metadata has
        // no name key yields null, which ILIKE never matches.
        return DSL.field("{0} ->> {1}", String.class, ACTIVITY_LOG.METADATA, DSL.val("name"));
    }

    /** {@code expression ILIKE 'pattern'} — case-insensitive "contains", with the pattern bound. */
    private static Condition ilike(Field<String> expression, String pattern) {
        // A plain SQL template, because the expression may be a CASE, a coalesce or a JSON lookup;
        // the pattern is bound as a parameter, not inlined.
        return DSL.condition("{0} ILIKE {1}", expression, DSL.val(pattern));
    }

    /** Escape {@code \}, {@code %}, {@code _} so a literal search ({@code 80%}) matches itself. */
    private static String escapeLikeWildcards(String value) {
        // Backslash is replaced first; replacing it after the others would double the backslashes
        // just added for % and _.
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Each sort's column. User, area, location, and item go through {@link #userDisplayName},
     * the {@link #areaLabel}/{@link #subAreaLabel} CASE built from {@link ActivityDisplayLabels},
     * and {@link #itemName}, so the visible name and the sort agree.
     */
    private static Field<?> sortField(ActivityLogSort sort) {
        // The switch expression has no default, so a new ActivityLogSort constant fails
        // compilation until it is given a column here.
        return switch (sort) {
            case USER -> userDisplayName();
            case AREA -> areaLabel();
            case LOCATION -> subAreaLabel();
            case ITEM -> itemName();
            case TYPE -> ACTIVITY_LOG.ACTION;
            case DATE_TIME -> ACTIVITY_LOG.EVENT_TIMESTAMP;
        };
    }

    /** The label each area shows as, falling back to the humanized area code. */
    private static Field<String> areaLabel() {
        CaseConditionStep<String> chain = null;
        for (Map.Entry<String, String> area : sortedEntries(ActivityDisplayLabels.areaLabels())) {
            Condition isThisArea = ACTIVITY_LOG.AREA.eq(area.getKey());
            // Area keys are distinct, so at most one WHEN can match and sorting the entries only
            // fixes the SQL text, not the result.
            chain = chain == null ? DSL.when(isThisArea, area.getValue()) : chain.when(isThisArea, area.getValue());
        }
        // No label for an area: fall back to the humanized stored code.
        return chain == null ? humanized(ACTIVITY_LOG.AREA) : chain.otherwise(humanized(ACTIVITY_LOG.AREA));
    }

    /** The label each sub-area shows as. A sub-area is looked up within its area, so the CASE keys
     *  on both columns. */
    private static Field<String> subAreaLabel() {
        CaseConditionStep<String> chain = null;
        for (Map.Entry<String, Map<String, String>> area
                : sortedEntries(ActivityDisplayLabels.subAreaLabels())) {
            for (Map.Entry<String, String> sub : sortedEntries(area.getValue())) {
                // Keying on both columns lets the same sub-area code carry different labels under
                // different areas.
                Condition isThisSubArea = ACTIVITY_LOG.AREA.eq(area.getKey())
                        .and(ACTIVITY_LOG.SUB_AREA.eq(sub.getKey()));
                chain = chain == null ? DSL.when(isThisSubArea, sub.getValue()) : chain.when(isThisSubArea, sub.getValue());
            }
        }
        // A pair with no label, including a sub-area code labelled only under some other area,
        // falls back to the humanized sub-area code.
        return chain == null ? humanized(ACTIVITY_LOG.SUB_AREA) : chain.otherwise(humanized(ACTIVITY_LOG.SUB_AREA));
    }

    /** Entries in a stable (code-sorted) order, so the generated SQL is deterministic. */
    private static <V> List<Map.Entry<String, V>> sortedEntries(Map<String, V> labels) {
        return labels.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
    }

    /** The fallback "Title Case" form of a code column, for a code with no label to map to. */
    private static Field<String> humanized(Field<String> code) {
        // A code such as FILE_SHARE becomes "File Share", since initcap also lowercases the
        // remaining letters; a null code becomes an empty string rather than null.
        return DSL.field("initcap(replace(coalesce({0}, ''), '_', ' '))", String.class, code);
    }

}
