package com.calvitra.visi.repository;

import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.NextgenDocumentParagraph.NEXTGEN_DOCUMENT_PARAGRAPH;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Reads the analysed paragraphs of a record document ({@code nextgen_document_paragraph}), with the
 * text and layout facts the analysis stored in each paragraph's stats JSON. Only documents of the
 * given workspace are read.
 */
@Repository
@RequiredArgsConstructor
public class ParagraphQueryRepository {

    private static final Field<String> TEXT =
            DSL.field("{0} ->> 'text'", String.class, NEXTGEN_DOCUMENT_PARAGRAPH.STATS);
    private static final Field<String> LEVEL =
            DSL.field("{0} ->> 'level'", String.class, NEXTGEN_DOCUMENT_PARAGRAPH.STATS);
    private static final Field<String> SECTION_NUMBER =
            DSL.field("{0} ->> 'sectionNumber'", String.class, NEXTGEN_DOCUMENT_PARAGRAPH.STATS);
    private static final Field<String> PAGE_NUMBER =
            DSL.field("{0} ->> 'pageNumber'", String.class, NEXTGEN_DOCUMENT_PARAGRAPH.STATS);

    private final DSLContext dslContext;

    /**
     * One paragraph in document order.
     *
     * @param ordinal       its position in the document, from 1
     * @param level         its heading level, 0 or null for body text
     * @param sectionNumber the section number it starts with, blank when none
     * @param pageNumber    the page it is on, when known
     * @param inTable       whether it is inside a table
     */
    public record ParagraphRow(
            Integer paragraphId,
            int ordinal,
            String text,
            Integer wordCount,
            Integer level,
            String sectionNumber,
            Integer pageNumber,
            boolean inTable) {
    }

    /**
     * The paragraphs of one document in document order, at most {@code limit}; empty when the
     * document is not in the workspace.
     */
    public List<ParagraphRow> findDocumentParagraphs(Integer nextgenDocumentId, Integer workspaceId, int limit) {
        if (nextgenDocumentId == null || workspaceId == null || limit <= 0) {
            return List.of();
        }
        var rows = dslContext.select(NEXTGEN_DOCUMENT_PARAGRAPH.ID, TEXT, LEVEL, SECTION_NUMBER, PAGE_NUMBER,
                        NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID)
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID))
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .and(NEXTGEN_DOCUMENT.WORKSPACE_ID.eq(workspaceId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.ID.asc())
                .limit(limit)
                .fetch();
        java.util.ArrayList<ParagraphRow> result = new java.util.ArrayList<>(rows.size());
        int ordinal = 0;
        for (var row : rows) {
            String text = row.get(TEXT);
            result.add(new ParagraphRow(
                    row.get(NEXTGEN_DOCUMENT_PARAGRAPH.ID),
                    ++ordinal,
                    text,
                    StringUtils.isBlank(text) ? 0 : text.trim().split("\\s+").length,
                    toInteger(row.get(LEVEL)),
                    row.get(SECTION_NUMBER),
                    toInteger(row.get(PAGE_NUMBER)),
                    row.get(NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID) != null));
        }
        return result;
    }

    private static Integer toInteger(String value) {
        try {
            return StringUtils.isBlank(value) ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
