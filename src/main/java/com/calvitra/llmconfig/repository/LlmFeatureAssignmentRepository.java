/*
 * Reads and writes jOOQ rows that enable LLM features and route them to connections. A null
 * workspace id marks a feature's global row, and a set workspace id marks that workspace's
 * override. The write methods are PostgreSQL upserts, and their conflict targets and WHERE
 * predicates pick which unique rule applies. Features are keyed by public name, so rows written
 * under an old name are no longer found.
 */
package com.calvitra.llmconfig.repository;

import static com.calvitra.documentstore.db.tables.LlmFeatureAssignment.LLM_FEATURE_ASSIGNMENT;

import com.calvitra.documentstore.db.tables.pojos.LlmFeatureAssignment;
import com.calvitra.llmconfig.model.LlmFeature;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class LlmFeatureAssignmentRepository {

    private final DSLContext dslContext;

    /**
     * Returns an empty list when no global rows exist, and the null test leaves out every
     * workspace override.
     */
    public List<LlmFeatureAssignment> findAllGlobal() {
        return dslContext.selectFrom(LLM_FEATURE_ASSIGNMENT)
                .where(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull())
                .fetchInto(LlmFeatureAssignment.class);
    }

    /**
     * Returns empty when the feature has no global row, and fetchOneInto throws if more than one
     * row matches.
     */
    public Optional<LlmFeatureAssignment> findGlobal(final LlmFeature feature) {
        return Optional.ofNullable(dslContext.selectFrom(LLM_FEATURE_ASSIGNMENT)
                .where(LLM_FEATURE_ASSIGNMENT.FEATURE.eq(feature.getPublicName()))
                .and(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull())
                .fetchOneInto(LlmFeatureAssignment.class));
    }

    /**
     * Reads only the workspace's own row and never falls back to the global one.
     */
    public Optional<LlmFeatureAssignment> findWorkspace(final LlmFeature feature, final int workspaceId) {
        return Optional.ofNullable(dslContext.selectFrom(LLM_FEATURE_ASSIGNMENT)
                .where(LLM_FEATURE_ASSIGNMENT.FEATURE.eq(feature.getPublicName()))
                .and(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.eq(workspaceId))
                .fetchOneInto(LlmFeatureAssignment.class));
    }

    /**
     * On a (feature, workspace id) conflict among non-null workspace rows, only enabled, updated
     * by and updated at change. Created by and any connection id already on the row are kept, and
     * the row is returned as stored.
     */
    @Transactional
    public LlmFeatureAssignment setWorkspaceEnabled(
            final LlmFeature feature,
            final int workspaceId,
            final boolean enabled,
            final String username) {
        // A single timestamp is used by both the insert and the update branch.
        final OffsetDateTime now = OffsetDateTime.now();
        return dslContext.insertInto(LLM_FEATURE_ASSIGNMENT)
                .set(LLM_FEATURE_ASSIGNMENT.FEATURE, feature.getPublicName())
                .set(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID, workspaceId)
                .set(LLM_FEATURE_ASSIGNMENT.ENABLED, enabled)
                .set(LLM_FEATURE_ASSIGNMENT.CREATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_AT, now)
                .onConflict(LLM_FEATURE_ASSIGNMENT.FEATURE, LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID)
                .where(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNotNull())
                .doUpdate()
                .set(LLM_FEATURE_ASSIGNMENT.ENABLED, enabled)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_AT, now)
                .returning()
                .fetchOneInto(LlmFeatureAssignment.class);
    }

    /** True when any assignment exists. */
    public boolean existsAny() {
        // Global and workspace rows both count, so one override alone makes this true.
        return dslContext.fetchExists(LLM_FEATURE_ASSIGNMENT);
    }

    /** Number of assignments that route any feature to the given connection. */
    public long countByConnection(final long connectionId) {
        return dslContext.fetchCount(
                LLM_FEATURE_ASSIGNMENT,
                LLM_FEATURE_ASSIGNMENT.CONNECTION_ID.eq(connectionId));
    }

    /** Features (public names) currently routed to the given connection. */
    public List<String> findFeaturesByConnection(final long connectionId) {
        return dslContext.select(LLM_FEATURE_ASSIGNMENT.FEATURE)
                .from(LLM_FEATURE_ASSIGNMENT)
                .where(LLM_FEATURE_ASSIGNMENT.CONNECTION_ID.eq(connectionId))
                .fetch(LLM_FEATURE_ASSIGNMENT.FEATURE);
    }

    /** Assigns a global feature to a connection (or clears it when the connection is null). */
    @Transactional
    public LlmFeatureAssignment assignGlobal(
            final LlmFeature feature, final Long connectionId, final boolean enabled, final String username) {
        // The conflict target is feature alone among null-workspace rows. No workspace id is set,
        // so an insert always makes a global row. A null connection id is written on update too,
        // which is how routing is cleared.
        final OffsetDateTime now = OffsetDateTime.now();
        return dslContext.insertInto(LLM_FEATURE_ASSIGNMENT)
                .set(LLM_FEATURE_ASSIGNMENT.FEATURE, feature.getPublicName())
                .set(LLM_FEATURE_ASSIGNMENT.CONNECTION_ID, connectionId)
                .set(LLM_FEATURE_ASSIGNMENT.ENABLED, enabled)
                .set(LLM_FEATURE_ASSIGNMENT.CREATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_AT, now)
                .onConflict(LLM_FEATURE_ASSIGNMENT.FEATURE)
                .where(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull())
                .doUpdate()
                .set(LLM_FEATURE_ASSIGNMENT.CONNECTION_ID, connectionId)
                .set(LLM_FEATURE_ASSIGNMENT.ENABLED, enabled)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_AT, now)
                .returning()
                .fetchOneInto(LlmFeatureAssignment.class);
    }

    /** Inserts a global assignment only if one does not already exist (never overwrites). */
    @Transactional
    public boolean insertGlobalIfAbsent(
            final LlmFeature feature, final Long connectionId, final boolean enabled, final String username) {
        // execute returns 1 when the row was inserted and 0 when DO NOTHING skipped an existing
        // global row, which is then left unchanged.
        return dslContext.insertInto(LLM_FEATURE_ASSIGNMENT)
                .set(LLM_FEATURE_ASSIGNMENT.FEATURE, feature.getPublicName())
                .set(LLM_FEATURE_ASSIGNMENT.CONNECTION_ID, connectionId)
                .set(LLM_FEATURE_ASSIGNMENT.ENABLED, enabled)
                .set(LLM_FEATURE_ASSIGNMENT.CREATED_BY, username)
                .set(LLM_FEATURE_ASSIGNMENT.UPDATED_BY, username)
                .onConflict(LLM_FEATURE_ASSIGNMENT.FEATURE)
                .where(LLM_FEATURE_ASSIGNMENT.WORKSPACE_ID.isNull())
                .doNothing()
                .execute() == 1;
    }
}
