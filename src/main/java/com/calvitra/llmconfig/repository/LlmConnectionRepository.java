/*
 * Reads and writes LLM connection rows through jOOQ and returns them as LlmConnection POJOs. Name
 * uniqueness is checked case-insensitively and ignoring surrounding spaces. Every write that may
 * race with another uses a conditional UPDATE. update guards on the revision stamp and stored key
 * that the caller read. recordTestResultIfUnchanged guards on the tested configuration.
 * replaceStoredKeyIfUnchanged guards on the old plaintext key. A miss in update is turned into a
 * not-found or changed exception, while the other two report it as false. Modality is always
 * written and compared after LlmModality.fromStored, so stored values stay in that form.
 */
package com.calvitra.llmconfig.repository;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.documentstore.db.tables.records.LlmConnectionRecord;
import com.calvitra.llmconfig.exception.LlmConnectionChangedException;
import com.calvitra.llmconfig.exception.LlmConnectionNotFoundException;
import com.calvitra.llmconfig.model.LlmModality;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static com.calvitra.documentstore.db.tables.LlmConnection.LLM_CONNECTION;
import static org.jooq.impl.DSL.castNull;
import static org.jooq.impl.DSL.lower;
import static org.jooq.impl.DSL.trim;
import static org.jooq.impl.DSL.val;

@Repository
@RequiredArgsConstructor
public class LlmConnectionRepository {

    private final DSLContext dslContext;

    /**
     * Sorted by NAME for a stable listing; empty list when no connections exist.
     */
    public List<LlmConnection> findAll() {
        return dslContext.selectFrom(LLM_CONNECTION)
                .orderBy(LLM_CONNECTION.NAME)
                .fetchInto(LlmConnection.class);
    }

    /** A cheap existence probe that does not list every connection. */
    public boolean existsAny() {
        return dslContext.fetchExists(LLM_CONNECTION);
    }

    /**
     * Connections whose stored credential is still plaintext.
     */
    public List<LlmConnection> findWithUnencryptedKeys() {
        // These rows have a key but API_KEY_ENCRYPTED is false. Ordering by ID gives a repeatable
        // pass for callers that re-encrypt them with replaceStoredKeyIfUnchanged.
        return dslContext.selectFrom(LLM_CONNECTION)
                .where(LLM_CONNECTION.API_KEY.isNotNull())
                .and(LLM_CONNECTION.API_KEY_ENCRYPTED.isFalse())
                .orderBy(LLM_CONNECTION.ID)
                .fetchInto(LlmConnection.class);
    }

    public Optional<LlmConnection> findById(long id) {
        // fetchOneInto yields null when no row has the id, hence ofNullable.
        return Optional.ofNullable(dslContext.selectFrom(LLM_CONNECTION)
                .where(LLM_CONNECTION.ID.eq(id))
                .fetchOneInto(LlmConnection.class));
    }

    public boolean existsByName(String name, Long excludeId) {
        // Both sides go through lower(trim(...)), so " Prod " and "prod" count as the same name.
        Condition condition = normalisedName(LLM_CONNECTION.NAME)
                .eq(normalisedName(val(name)));
        if (excludeId != null) {
            // On rename the caller passes the connection's own id, so its current name does not
            // count as a clash; null checks all rows.
            condition = condition.and(LLM_CONNECTION.ID.ne(excludeId));
        }
        return dslContext.fetchExists(dslContext.selectFrom(LLM_CONNECTION).where(condition));
    }

    @Transactional
    public LlmConnection create(LlmConnection connection, String username) {
        LlmConnectionRecord record = dslContext.newRecord(LLM_CONNECTION);
        record.setName(connection.getName());
        record.setFramework(connection.getFramework());
        record.setEndpoint(connection.getEndpoint());
        record.setModel(connection.getModel());
        record.setRegion(connection.getRegion());
        record.setAuthMethod(connection.getAuthMethod());
        // Stored as the enum name that fromStored returns, the same form
        // recordTestResultIfUnchanged compares against.
        record.setModality(LlmModality.fromStored(connection.getModality()).name());
        record.setApiKey(connection.getApiKey());
        // A null encryption flag is stored as false.
        record.setApiKeyEncrypted(Boolean.TRUE.equals(connection.getApiKeyEncrypted()));
        record.setLastTestStatus(connection.getLastTestStatus());
        record.setLastTestMessage(connection.getLastTestMessage());
        record.setCreatedBy(username);
        record.setUpdatedBy(username);
        // store() inserts the new record. The POJO is copied from the record after that, not from
        // the argument.
        record.store();
        return record.into(LlmConnection.class);
    }

    /**
     * Update a connection, conditioned on the row still being what the caller read.
     *
     * <p>The SQL conditions assert that neither the revision stamp nor the stored key changed
     * since {@code previous} was read. On a conditional miss it tells apart "deleted" from
     * "changed".
     *
     * @throws LlmConnectionNotFoundException if the row is gone
     * @throws LlmConnectionChangedException  if the row still exists but the guard did not match
     */
    @Transactional
    public LlmConnection update(LlmConnection previous, LlmConnection connection, boolean resetTestResult,
                                String username) {
        long id = previous.getId();
        // Fields are taken from connection, but the guard values are taken from previous.
        LlmConnectionRecord updated = dslContext.update(LLM_CONNECTION)
                .set(LLM_CONNECTION.NAME, connection.getName())
                .set(LLM_CONNECTION.FRAMEWORK, connection.getFramework())
                .set(LLM_CONNECTION.ENDPOINT, connection.getEndpoint())
                .set(LLM_CONNECTION.MODEL, connection.getModel())
                .set(LLM_CONNECTION.REGION, connection.getRegion())
                .set(LLM_CONNECTION.AUTH_METHOD, connection.getAuthMethod())
                .set(LLM_CONNECTION.MODALITY, LlmModality.fromStored(connection.getModality()).name())
                .set(LLM_CONNECTION.API_KEY, connection.getApiKey())
                .set(LLM_CONNECTION.API_KEY_ENCRYPTED,
                        connection.getApiKey() != null && Boolean.TRUE.equals(connection.getApiKeyEncrypted()))
                .set(LLM_CONNECTION.LAST_TEST_STATUS,
                        keptUnlessReset(LLM_CONNECTION.LAST_TEST_STATUS, resetTestResult))
                .set(LLM_CONNECTION.LAST_TEST_MESSAGE,
                        keptUnlessReset(LLM_CONNECTION.LAST_TEST_MESSAGE, resetTestResult))
                .set(LLM_CONNECTION.LAST_TESTED_AT,
                        keptUnlessReset(LLM_CONNECTION.LAST_TESTED_AT, resetTestResult))
                .set(LLM_CONNECTION.UPDATED_AT, OffsetDateTime.now())
                .set(LLM_CONNECTION.UPDATED_BY, username)
                .where(LLM_CONNECTION.ID.eq(id))
                .and(LLM_CONNECTION.UPDATED_AT.isNotDistinctFrom(previous.getUpdatedAt()))
                .and(LLM_CONNECTION.API_KEY.isNotDistinctFrom(previous.getApiKey()))
                .returning()
                .fetchOne();
        if (updated != null) {
            return updated.into(LlmConnection.class);
        }
        // A second read tells the two miss cases apart. A missing row gives not-found; a row that
        // is still present gives changed.
        if (findById(id).isEmpty()) {
            throw new LlmConnectionNotFoundException(id);
        }
        throw new LlmConnectionChangedException(id);
    }

    /** A column value that is kept as-is, or cleared to SQL NULL, for the reset-test-result flag. */
    private static <T> Field<T> keptUnlessReset(Field<T> column, boolean reset) {
        // castNull keeps the column's type, so the SET gets a typed NULL.
        return reset ? castNull(column) : column;
    }

    /**
     * Record a test result for {@code tested} only if the row is still unchanged since it was
     * read: same id, framework, modality, endpoint, model, region, auth method and stored key.
     *
     * @return {@code true} if the result was recorded, {@code false} if the row no longer matched
     */
    @Transactional
    public boolean recordTestResultIfUnchanged(LlmConnection tested, String status, String message) {
        // Name, updated-at and test columns are not in the guard. A rename after testing therefore
        // still accepts the result, while any change to what was tested rejects it.
        return dslContext.update(LLM_CONNECTION)
                .set(LLM_CONNECTION.LAST_TEST_STATUS, status)
                .set(LLM_CONNECTION.LAST_TEST_MESSAGE, message)
                .set(LLM_CONNECTION.LAST_TESTED_AT, OffsetDateTime.now())
                .where(LLM_CONNECTION.ID.eq(tested.getId()))
                .and(LLM_CONNECTION.FRAMEWORK.eq(tested.getFramework()))
                .and(LLM_CONNECTION.MODALITY.eq(LlmModality.fromStored(tested.getModality()).name()))
                .and(LLM_CONNECTION.ENDPOINT.isNotDistinctFrom(tested.getEndpoint()))
                .and(LLM_CONNECTION.MODEL.isNotDistinctFrom(tested.getModel()))
                .and(LLM_CONNECTION.REGION.isNotDistinctFrom(tested.getRegion()))
                .and(LLM_CONNECTION.AUTH_METHOD.isNotDistinctFrom(tested.getAuthMethod()))
                .and(LLM_CONNECTION.API_KEY.isNotDistinctFrom(tested.getApiKey()))
                .execute() > 0;
    }

    /**
     * Replace a connection's stored credential, but only if it is still the unencrypted value the
     * caller saw.
     *
     * @return {@code true} if the new value was stored, {@code false} if the row moved on
     */
    @Transactional
    public boolean replaceStoredKeyIfUnchanged(long id, String expectedStoredKey, String newStoredKey,
                                               boolean newEncrypted) {
        // Two callers that both read the same plaintext key race here. The first one changes
        // API_KEY or the flag, so the second matches zero rows and gets false.
        return dslContext.update(LLM_CONNECTION)
                .set(LLM_CONNECTION.API_KEY, newStoredKey)
                .set(LLM_CONNECTION.API_KEY_ENCRYPTED, newEncrypted)
                .where(LLM_CONNECTION.ID.eq(id))
                .and(LLM_CONNECTION.API_KEY.eq(expectedStoredKey))
                .and(LLM_CONNECTION.API_KEY_ENCRYPTED.isFalse())
                .execute() > 0;
    }

    private static Field<String> normalisedName(Field<String> name) {
        // Used on both sides of the comparison in existsByName; changing it alters which names
        // count as duplicates.
        return lower(trim(name));
    }

    @Transactional
    public void delete(long id) {
        // A missing id deletes nothing and raises no error, unlike update.
        dslContext.deleteFrom(LLM_CONNECTION).where(LLM_CONNECTION.ID.eq(id)).execute();
    }
}
