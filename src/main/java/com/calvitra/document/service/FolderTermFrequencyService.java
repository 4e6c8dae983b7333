/*
 * Keeps a folder's dictionary term frequencies: for every term, how often it occurs across the
 * documents of the folder, summed from the term totals stored in each document's analysis. They
 * are kept with the folder's other term data in its own schema (table term_frequencies:
 * term_id, dictionary_level, occurrences) and rebuilt whole on each update.
 */
package com.calvitra.document.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class FolderTermFrequencyService {

    static final String DOCUMENT_LEVEL = "document";
    static final String FOLDER_LEVEL = "folder";

    private static final Field<String> TERM_ID = DSL.field(DSL.name("term_id"), SQLDataType.VARCHAR(64));
    private static final Field<String> LEVEL = DSL.field(DSL.name("dictionary_level"), SQLDataType.VARCHAR(16));
    private static final Field<Integer> OCCURRENCES = DSL.field(DSL.name("occurrences"), SQLDataType.INTEGER);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final DocumentRepository documentRepository;
    private final DSLContext dslContext;

    @Transactional
    public void updateDocSetTermFrequencies(int folderId) {
        Map<String, Integer> documentTerms = new LinkedHashMap<>();
        Map<String, Integer> folderTerms = new LinkedHashMap<>();
        for (VTDocument document : documentRepository.getDocumentsInFolder(folderId)) {
            if (document.getAnalysis() == null) {
                continue;
            }
            try {
                JsonNode analysis = OBJECT_MAPPER.readTree(document.getAnalysis());
                add(analysis.path("documentDictionaryTerms").path("documentDictionaryTerm"), documentTerms);
                add(analysis.path("folderDictionaryTerms").path("folderDictionaryTerm"), folderTerms);
            } catch (Exception e) {
                log.warn("Document {} has an unreadable analysis; its terms are not counted: {}", document.getId(), e.getMessage());
            }
        }
        Name table = DSL.name("folder" + folderId, "term_frequencies");
        dslContext.createSchemaIfNotExists(DSL.name("folder" + folderId)).execute();
        dslContext.createTableIfNotExists(table)
                .column(TERM_ID, SQLDataType.VARCHAR(64).nullable(false))
                .column(LEVEL, SQLDataType.VARCHAR(16).nullable(false))
                .column(OCCURRENCES, SQLDataType.INTEGER.nullable(false))
                .execute();
        dslContext.deleteFrom(DSL.table(table)).execute();
        insert(table, DOCUMENT_LEVEL, documentTerms);
        insert(table, FOLDER_LEVEL, folderTerms);
    }

    private static void add(JsonNode terms, Map<String, Integer> totals) {
        for (JsonNode term : terms) {
            String id = term.path("id").asText(null);
            if (id != null) {
                totals.merge(id, term.path("occurences").asInt(1), Integer::sum);
            }
        }
    }

    private void insert(Name table, String level, Map<String, Integer> totals) {
        if (totals.isEmpty()) {
            return;
        }
        var insert = dslContext.insertInto(DSL.table(table), TERM_ID, LEVEL, OCCURRENCES);
        for (var entry : totals.entrySet()) {
            insert = insert.values(entry.getKey(), level, entry.getValue());
        }
        insert.execute();
    }
}
