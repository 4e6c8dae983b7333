/*
 * Reads and writes the dictionaries of a workspace (table DICTIONARY) with their content, stored
 * as JSON in the CONTENT column. A workspace's default dictionary is its oldest one.
 */
package com.calvitra.repository;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/**
 * Registered under the bean name commonDictionaryRepository, which is the name to use when
 * injecting it by name.
 */
@Repository("commonDictionaryRepository")
@RequiredArgsConstructor
public class DictionaryRepository {

    /**
     * Jackson's ObjectMapper can be shared across threads once configured, so one instance serves
     * every read and write.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final DSLContext dslContext;

    public boolean dictionaryExistsInWorkspace(int workspaceId, int dictionaryId) throws SQLException {
        try {
            // Both the id and the workspace must match, so an id that belongs to another workspace
            // gives false. Any failure is rethrown as a checked SQLException.
            return dslContext.fetchExists(dslContext.selectOne().from(DICTIONARY)
                    .where(DICTIONARY.ID.eq(dictionaryId))
                    .and(DICTIONARY.WORKSPACE_ID.eq(workspaceId)));
        } catch (Exception e) {
            throw new SQLException("Could not check dictionary " + dictionaryId, e);
        }
    }

    /** The workspace's dictionaries by name, without their content. */
    public List<Dictionary> getDictionariesByWorkspace(int workspaceId) {
        // Sorting by id after name keeps dictionaries with equal names in a stable order. CONTENT
        // is not selected, so dictionaryContent stays unset on these objects.
        return dslContext.select(DICTIONARY.ID, DICTIONARY.WORKSPACE_ID, DICTIONARY.NAME, DICTIONARY.DESCRIPTION, DICTIONARY.HASH)
                .from(DICTIONARY)
                .where(DICTIONARY.WORKSPACE_ID.eq(workspaceId))
                .orderBy(DICTIONARY.NAME, DICTIONARY.ID)
                .fetch(r -> Dictionary.builder().id(r.value1()).workspaceId(r.value2()).name(r.value3())
                        .description(r.value4()).hash(r.value5()).build());
    }

    /** The dictionary with its content, or null when the workspace has no such dictionary. */
    public Dictionary getDictionaryById(int workspaceId, int dictionaryId) {
        // A row is returned only when both the id and the workspace match.
        return dslContext.selectFrom(DICTIONARY)
                .where(DICTIONARY.ID.eq(dictionaryId))
                .and(DICTIONARY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional()
                .map(DictionaryRepository::toDictionary)
                .orElse(null);
    }

    public Optional<Integer> findDefaultDictionaryId(int workspaceId) {
        // The lowest id is taken as the oldest dictionary. The Optional is empty when the
        // workspace has none.
        return dslContext.select(DICTIONARY.ID).from(DICTIONARY)
                .where(DICTIONARY.WORKSPACE_ID.eq(workspaceId))
                .orderBy(DICTIONARY.ID)
                .limit(1)
                .fetchOptional(DICTIONARY.ID);
    }

    /**
     * Stores a new dictionary of the workspace and returns its id. The hash (of the stored content)
     * tells analyses made with an earlier content apart.
     */
    public int createDictionary(Dictionary dictionary, String username) {
        // The hash is taken from the same JSON text that is stored, so two dictionaries with
        // identical content get identical 64-character SHA-256 hex hashes.
        JSONB content = toJson(dictionary.getDictionaryContent());
        // CREATED_BY and UPDATED_BY both start as the creating user, and RETURNING gives back the
        // id the database generated.
        return dslContext.insertInto(DICTIONARY)
                .set(DICTIONARY.WORKSPACE_ID, dictionary.getWorkspaceId())
                .set(DICTIONARY.NAME, dictionary.getName())
                .set(DICTIONARY.DESCRIPTION, dictionary.getDescription())
                .set(DICTIONARY.CONTENT, content)
                .set(DICTIONARY.HASH, DigestUtils.sha256Hex(content.data()))
                .set(DICTIONARY.CREATED_BY, username)
                .set(DICTIONARY.UPDATED_BY, username)
                .set(DICTIONARY.UPDATED, LocalDateTime.now())
                .returning(DICTIONARY.ID)
                .fetchOne(DICTIONARY.ID);
    }

    /** Replaces name, description and content (with its hash) of the workspace's dictionary. */
    public void updateDictionary(Dictionary dictionary, String username) {
        // Content and hash are replaced together, so the hash always describes the stored JSON.
        // CREATED_BY is left unchanged. A dictionary whose id or workspace does not match updates
        // no rows and raises no error.
        JSONB content = toJson(dictionary.getDictionaryContent());
        dslContext.update(DICTIONARY)
                .set(DICTIONARY.NAME, dictionary.getName())
                .set(DICTIONARY.DESCRIPTION, dictionary.getDescription())
                .set(DICTIONARY.CONTENT, content)
                .set(DICTIONARY.HASH, DigestUtils.sha256Hex(content.data()))
                .set(DICTIONARY.UPDATED_BY, username)
                .set(DICTIONARY.UPDATED, LocalDateTime.now())
                .where(DICTIONARY.ID.eq(dictionary.getId()))
                .and(DICTIONARY.WORKSPACE_ID.eq(dictionary.getWorkspaceId()))
                .execute();
    }

    public void deleteDictionary(int workspaceId, int dictionaryId) {
        // Deleting an id that is missing or belongs to another workspace removes nothing and
        // raises no error.
        dslContext.deleteFrom(DICTIONARY)
                .where(DICTIONARY.ID.eq(dictionaryId))
                .and(DICTIONARY.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    private static JSONB toJson(DictionaryContent content) {
        try {
            // A null content is stored as the JSON of an empty DictionaryContent, and Jackson's
            // checked exception is rethrown unchecked.
            return JSONB.jsonb(OBJECT_MAPPER.writeValueAsString(content == null ? new DictionaryContent() : content));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Dictionary content cannot be written", e);
        }
    }

    public void updateAllLocksForUser(String username, boolean lock) {
        // Locks or unlocks every dictionary that the user updated last. The ne filter skips rows
        // already in the wanted state; under SQL comparison rules, rows whose LOCKED is NULL also
        // do not match and stay unchanged.
        dslContext.update(DICTIONARY)
                .set(DICTIONARY.LOCKED, lock)
                .where(DICTIONARY.UPDATED_BY.eq(username))
                .and(DICTIONARY.LOCKED.ne(lock))
                .execute();
    }

    private static Dictionary toDictionary(Record row) {
        JSONB content = row.get(DICTIONARY.CONTENT);
        DictionaryContent dictionaryContent;
        try {
            // A NULL or empty CONTENT gives an empty DictionaryContent. JSON that Jackson cannot
            // read throws an IllegalStateException that names the dictionary id.
            dictionaryContent = content == null || content.data() == null ? new DictionaryContent()
                    : OBJECT_MAPPER.readValue(content.data(), DictionaryContent.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Dictionary " + row.get(DICTIONARY.ID) + " has unreadable content", e);
        }
        return Dictionary.builder()
                .id(row.get(DICTIONARY.ID))
                .workspaceId(row.get(DICTIONARY.WORKSPACE_ID))
                .name(row.get(DICTIONARY.NAME))
                .description(row.get(DICTIONARY.DESCRIPTION))
                .hash(row.get(DICTIONARY.HASH))
                .dictionaryContent(dictionaryContent)
                .build();
    }
}
