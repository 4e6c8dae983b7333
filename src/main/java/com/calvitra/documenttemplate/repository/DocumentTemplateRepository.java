package com.calvitra.documenttemplate.repository;

import static com.calvitra.documentstore.db.Tables.DOCUMENT_TEMPLATE;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The Word templates of a workspace (document_template): name, content, size, source and use. */
@Repository
@RequiredArgsConstructor
public class DocumentTemplateRepository {

    static final Field<Integer> ID = DSL.field(DSL.name("id"), Integer.class);
    static final Field<String> NAME = DSL.field(DSL.name("name"), String.class);
    static final Field<byte[]> CONTENT = DSL.field(DSL.name("content"), byte[].class);
    static final Field<Integer> SIZE = DSL.field(DSL.name("size"), Integer.class);
    static final Field<String> DESCRIPTION = DSL.field(DSL.name("description"), String.class);
    static final Field<String> SOURCE_TYPE = DSL.field(DSL.name("source_type"), String.class);
    static final Field<String> CREATED_BY = DSL.field(DSL.name("created_by"), String.class);
    static final Field<OffsetDateTime> CREATED_AT = DSL.field(DSL.name("created_at"), OffsetDateTime.class);
    static final Field<OffsetDateTime> LAST_USED_AT = DSL.field(DSL.name("last_used_at"), OffsetDateTime.class);

    private final DSLContext dsl;

    public boolean existsByNameAndWorkspaceId(String name, int workspaceId) {
        return dsl.fetchExists(DOCUMENT_TEMPLATE, NAME.eq(name).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The newest template name of the workspace matching the LIKE pattern. */
    public Optional<String> findByNameLikeLatestFirst(String likePattern, int workspaceId) {
        return dsl.select(NAME).from(DOCUMENT_TEMPLATE)
                .where(NAME.like(likePattern)).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .orderBy(CREATED_AT.desc(), ID.desc())
                .limit(1)
                .fetchOptional(NAME);
    }

    public int save(String name, byte[] content, int size, String description, String sourceType, Integer workspaceId,
                    String createdBy) {
        return dsl.insertInto(DOCUMENT_TEMPLATE)
                .set(NAME, name)
                .set(CONTENT, content)
                .set(SIZE, size)
                .set(DESCRIPTION, description)
                .set(SOURCE_TYPE, sourceType)
                .set(DOCUMENT_TEMPLATE.WORKSPACE_ID, workspaceId)
                .set(CREATED_BY, createdBy)
                .set(CREATED_AT, OffsetDateTime.now())
                .returningResult(ID)
                .fetchOne(ID);
    }

    /** The template's content, when it is in the workspace. */
    public Optional<byte[]> findContent(int templateId, int workspaceId) {
        return dsl.select(CONTENT).from(DOCUMENT_TEMPLATE)
                .where(ID.eq(templateId)).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(CONTENT);
    }

    public void markUsed(int templateId, int workspaceId) {
        dsl.update(DOCUMENT_TEMPLATE).set(LAST_USED_AT, OffsetDateTime.now())
                .where(ID.eq(templateId)).and(DOCUMENT_TEMPLATE.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }
}
