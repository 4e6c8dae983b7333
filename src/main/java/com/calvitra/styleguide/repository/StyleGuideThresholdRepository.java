/*
 * Reads and writes per-guide threshold settings stored as property name and value rows. Lookups
 * for a guide fall back, property by property, to the default guide of a template workspace picked
 * by a fixed name. Writes upsert one property for one guide. Every path first turns the requested
 * WorkspaceProperties into their toString names, and those names are the keys in both the table
 * and the returned maps.
 */
package com.calvitra.styleguide.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.enums.WorkspaceProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class StyleGuideThresholdRepository {

    private final DSLContext dslContext;

    /**
     * Resolves against the workspace's guides flagged as default. If there is none, every value
     * comes from the template guide.
     */
    public Map<String, String> findDefaultGuideThresholds(final int workspaceId, final Collection<WorkspaceProperties> properties) {
        final Condition criteria = Tables.STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId)
                .and(Tables.STYLE_GUIDE.IS_DEFAULT.isTrue());
        return findThresholds(criteria, properties);
    }

    public Map<String, String> findGuideThresholds(final int styleGuideId, final Collection<WorkspaceProperties> properties) {
        return findThresholds(Tables.STYLE_GUIDE.ID.eq(styleGuideId), properties);
    }

    /**
     * Reads only the template default guide, so a name with no stored template row is absent from
     * the map rather than mapped to null.
     */
    public Map<String, String> findTemplateThresholds(final Collection<WorkspaceProperties> properties) {
        return fetchGuideValues(isTemplateDefaultGuide(), propNamesOf(properties));
    }

    /**
     * The result holds every requested name: the guide's stored value when present, else the
     * template's, else null. A guide row with a null value still wins, because the check is
     * containsKey rather than a null test. For example, with guide A=5 and template A=3, B=7,
     * asking for A, B and C gives A=5, B=7 and C=null.
     */
    private Map<String, String> findThresholds(final Condition guideCondition, final Collection<WorkspaceProperties> properties) {
        final List<String> propNames = propNamesOf(properties);
        final Map<String, String> guideValues = fetchGuideValues(guideCondition, propNames);
        final Map<String, String> templateValues = fetchGuideValues(isTemplateDefaultGuide(), propNames);

        final Map<String, String> thresholds = new HashMap<>();
        propNames.forEach(propName -> thresholds.put(propName,
                guideValues.containsKey(propName) ? guideValues.get(propName) : templateValues.get(propName)));
        return thresholds;
    }

    /**
     * Inserts the value, or overwrites it when a row with the same guide id and property name
     * exists, so repeated saves keep one row per property. The stored name is property.toString(),
     * the same form the lookups filter on.
     */
    public void saveThreshold(final int styleGuideId, final WorkspaceProperties property, final String value) {
        dslContext.insertInto(Tables.STYLE_GUIDE_THRESHOLD)
                .set(Tables.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID, styleGuideId)
                .set(Tables.STYLE_GUIDE_THRESHOLD.PROP_NAME, property.toString())
                .set(Tables.STYLE_GUIDE_THRESHOLD.PROP_VALUE, value)
                .onConflict(Tables.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID, Tables.STYLE_GUIDE_THRESHOLD.PROP_NAME)
                .doUpdate()
                .set(Tables.STYLE_GUIDE_THRESHOLD.PROP_VALUE, value)
                .execute();
    }

    /**
     * Matches the default guide of the workspace found by name through a subquery. If no workspace
     * has that name, the condition matches nothing and every template fallback is null.
     */
    private static Condition isTemplateDefaultGuide() {
        return Tables.STYLE_GUIDE.IS_DEFAULT.isTrue()
                .and(Tables.STYLE_GUIDE.WORKSPACE_ID.eq(DSL.select(Tables.WORKSPACES.ID)
                        .from(Tables.WORKSPACES)
                        .where(Tables.WORKSPACES.WORKSPACE_NAME.eq("vttemplates"))));
    }

    private static List<String> propNamesOf(final Collection<WorkspaceProperties> properties) {
        return properties.stream().map(WorkspaceProperties::toString).toList();
    }

    /**
     * Joins thresholds to their guides so the condition can test guide columns. An empty name list
     * matches no rows. When several matched guides store the same name, the later row overwrites
     * the earlier one in the map.
     */
    private Map<String, String> fetchGuideValues(final Condition guideCondition, final List<String> propNames) {
        final Map<String, String> values = new HashMap<>();
        dslContext.select(Tables.STYLE_GUIDE_THRESHOLD.PROP_NAME, Tables.STYLE_GUIDE_THRESHOLD.PROP_VALUE)
                .from(Tables.STYLE_GUIDE_THRESHOLD)
                .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(Tables.STYLE_GUIDE_THRESHOLD.STYLE_GUIDE_ID))
                .where(guideCondition)
                .and(Tables.STYLE_GUIDE_THRESHOLD.PROP_NAME.in(propNames))
                .fetch()
                .forEach(record -> values.put(record.value1(), record.value2()));
        return values;
    }

}
