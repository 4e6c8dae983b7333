/*
 * Looks up who last switched an AI capability on or off, and when, by reading the activity log
 * rather than any settings table. The row must be a system AI-configuration event for the given
 * capability key with an ACTIVATE or DEACTIVATE action and a non-null actor name, in the given
 * workspace. The newest such row becomes a SwitchAttribution of actor name and timestamp.
 */
package com.calvitra.llmconfig.repository;

import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.llmconfig.model.SwitchAttribution;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.Tables.ACTIVITY_LOG;

@Repository
@RequiredArgsConstructor
public class CapabilitySwitchRepository {

    private final DSLContext dslContext;

    /**
     * The most recent activate/deactivate of a capability by a named actor, scoped to the given
     * workspace. A null workspace matches rows with a NULL workspace id.
     */
    public Optional<SwitchAttribution> findLatestSwitch(String capabilityKey, Integer workspaceId) {
        // Every filter must hold, so log rows with no actor name are ignored even if they are
        // newer. The result is empty when no row qualifies.
        return dslContext
                .select(ACTIVITY_LOG.ACTOR_USER_NAME, ACTIVITY_LOG.EVENT_TIMESTAMP)
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.ENTITY_TYPE.eq(ActivityEntityType.LLM_FEATURE_ASSIGNMENT.name()))
                .and(ACTIVITY_LOG.ENTITY_ID.eq(capabilityKey))
                .and(ACTIVITY_LOG.AREA.eq(Area.SYSTEM.name()))
                .and(ACTIVITY_LOG.SUB_AREA.eq(SubArea.AI_CONFIGURATION.name()))
                .and(ACTIVITY_LOG.ACTION.in(ActionType.ACTIVATE.name(), ActionType.DEACTIVATE.name()))
                .and(ACTIVITY_LOG.ACTOR_USER_NAME.isNotNull())
                .and(inWorkspace(workspaceId))
                .orderBy(ACTIVITY_LOG.EVENT_TIMESTAMP.desc(), ACTIVITY_LOG.ID.desc())
                .limit(1)
                .fetchOptional(row -> new SwitchAttribution(
                        row.value1(), row.value2()));
    }

    private static Condition inWorkspace(Integer workspaceId) {
        // SQL equality with NULL is never true, so the null case is written as IS NULL to reach
        // workspace-less rows.
        return workspaceId == null
                ? ACTIVITY_LOG.WORKSPACE_ID.isNull()
                : ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId);
    }
}
