package com.calvitra.documenttemplate.repository;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_TEMPLATE;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The Word templates of a workspace (document_template): name, content, size, source and use. */
@Repository
@RequiredArgsConstructor
public class DocumentTemplateRepository {

    private final DSLContext dsl;

    public boolean existsByNameAndWorkspaceId(String name, int workspaceId) {
        return dsl.fetchExists(DOCUMENT_TEMPLATE, DOCUMENT_TEMPLATE.NAME.eq(name).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The newest template name of the workspace matching the LIKE pattern. */
    public Optional<String> findByNameLikeLatestFirst(String likePattern, int workspaceId) {
        return dsl.select(DOCUMENT_TEMPLATE.NAME).from(DOCUMENT_TEMPLATE)
                .where(DOCUMENT_TEMPLATE.NAME.like(likePattern)).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .orderBy(DOCUMENT_TEMPLATE.CREATED_AT.desc(), DOCUMENT_TEMPLATE.ID.desc())
                .limit(1)
                .fetchOptional(DOCUMENT_TEMPLATE.NAME);
    }

    public int save(String name, byte[] content, int size, String description, String sourceType, Integer workspaceId,
                    String createdBy) {
        return dsl.insertInto(DOCUMENT_TEMPLATE)
                .set(DOCUMENT_TEMPLATE.NAME, name)
                .set(DOCUMENT_TEMPLATE.CONTENT, content)
                .set(DOCUMENT_TEMPLATE.SIZE, size)
                .set(DOCUMENT_TEMPLATE.DESCRIPTION, description)
                .set(DOCUMENT_TEMPLATE.SOURCE_TYPE, sourceType)
                .set(DOCUMENT_TEMPLATE.WORKSPACE_ID, workspaceId)
                .set(DOCUMENT_TEMPLATE.CREATED_BY, createdBy)
                .set(DOCUMENT_TEMPLATE.CREATED_AT, OffsetDateTime.now())
                .returningResult(DOCUMENT_TEMPLATE.ID)
                .fetchOne(DOCUMENT_TEMPLATE.ID);
    }

    /** The template's content, when it is in the workspace. */
    public Optional<byte[]> findContent(int templateId, int workspaceId) {
        return dsl.select(DOCUMENT_TEMPLATE.CONTENT).from(DOCUMENT_TEMPLATE)
                .where(DOCUMENT_TEMPLATE.ID.eq(templateId)).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(DOCUMENT_TEMPLATE.CONTENT);
    }

    public void markUsed(int templateId, int workspaceId) {
        dsl.update(DOCUMENT_TEMPLATE).set(DOCUMENT_TEMPLATE.LAST_USED_AT, OffsetDateTime.now())
                .where(DOCUMENT_TEMPLATE.ID.eq(templateId)).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }
}
