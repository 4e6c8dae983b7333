/*
 * Records and looks up which user and workspace own an SSE flow, keyed by flow id. claimOrGetOwner
 * upserts into sse_flow_owner, so the first caller for a flow fixes its owner, while find only
 * reads that row. findQueuedWorkOwner reads an owner from document_queue instead.
 * findCollectionCreatorWorkspace checks whether a named user created a collection that holds the
 * flow's document.
 */
package com.calvitra.sse.repository;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class SseFlowOwnerRepository {

    /**
     * Table and column names are built from strings, so a renamed column only fails when a query
     * runs.
     */
    private static final Table<?> OWNER = DSL.table(DSL.name("sse_flow_owner"));
    private static final Table<?> QUEUED_WORK = DSL.table(DSL.name("document_queue"));
    /**
     * In document_queue the owner is held in user_id, and it is returned in the username slot of
     * SseFlowOwner.
     */
    private static final Field<String> QUEUED_BY = DSL.field(DSL.name("user_id"), SQLDataType.VARCHAR);
    private static final Field<String> FLOW_ID = DSL.field(DSL.name("flow_id"), SQLDataType.VARCHAR);
    private static final Field<String> USERNAME = DSL.field(DSL.name("username"), SQLDataType.VARCHAR);
    /**
     * The name is unqualified, so it resolves to workspace_id in whichever table the query reads.
     */
    private static final Field<Integer> WORKSPACE_ID = DSL.field(DSL.name("workspace_id"), SQLDataType.INTEGER);
    private static final Field<OffsetDateTime> LAST_USED_AT =
            DSL.field(DSL.name("last_used_at"), SQLDataType.TIMESTAMPWITHTIMEZONE);

    private final DSLContext dsl;

    /**
     * On a clashing flow_id only last_used_at changes, so the returned owner is the stored one: if
     * user A claimed flow f1, a later call by user B still gets A.
     */
    public SseFlowOwner claimOrGetOwner(String flowId, String username, Integer workspaceId) {
        Record row = dsl.insertInto(OWNER)
                .columns(FLOW_ID, USERNAME, WORKSPACE_ID)
                .values(flowId, username, workspaceId)
                .onConflict(FLOW_ID)
                .doUpdate()
                .set(LAST_USED_AT, DSL.currentOffsetDateTime())
                .returning(USERNAME, WORKSPACE_ID)
                .fetchOne();
        return new SseFlowOwner(row.get(USERNAME), row.get(WORKSPACE_ID));
    }

    public Optional<SseFlowOwner> find(String flowId) {
        return dsl.select(USERNAME, WORKSPACE_ID)
                .from(OWNER)
                .where(FLOW_ID.eq(flowId))
                .fetchOptional(record -> new SseFlowOwner(record.get(USERNAME), record.get(WORKSPACE_ID)));
    }

    /**
     * Rows lacking a user or workspace are skipped, and with no ordering the limit returns any one
     * matching row.
     */
    public Optional<SseFlowOwner> findQueuedWorkOwner(String flowId) {
        return dsl.select(QUEUED_BY, WORKSPACE_ID)
                .from(QUEUED_WORK)
                .where(FLOW_ID.eq(flowId))
                .and(QUEUED_BY.isNotNull())
                .and(WORKSPACE_ID.isNotNull())
                .limit(1)
                .fetchOptional(record -> new SseFlowOwner(record.get(QUEUED_BY), record.get(WORKSPACE_ID)));
    }

    /**
     * Walks from document through its collection link to the workspace user who created the
     * collection, and yields that user's workspace_id only if their user_name matches; it is empty
     * when no such chain exists.
     */
    public Optional<Integer> findCollectionCreatorWorkspace(String flowId, String username) {
        return dsl.fetchOptional(
                        """
                        SELECT creator.workspace_id
                        FROM rag_document document
                        JOIN collection_documents link ON link.rag_document_id = document.id
                        JOIN collection owning ON owning.id = link.collection_id
                        JOIN workspace_users creator ON creator.id = owning.workspace_user_id
                        WHERE document.flow_id = ?
                          AND creator.user_name = ?
                        LIMIT 1
                        """,
                        flowId,
                        username
                )
                .map(row -> row.get(0, Integer.class));
    }
}
