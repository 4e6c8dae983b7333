/*
 * Common base of the technical-alignment jOOQ repositories: the shared DSLContext, the table and
 * entity class a subclass works on, and the create, batch create, update and find-by-id operations
 * each subclass implements. The helpers check arguments (IllegalArgumentException), run a database
 * operation so a jOOQ failure is rethrown with the caller's message, and create and store records
 * of the table.
 */
package com.calvitra.technicalalignment.repository;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.TableRecord;
import org.jooq.UpdatableRecord;
import org.jooq.exception.DataAccessException;

public abstract class BaseJooqRepository<T, ID> {

    protected final DSLContext dslContext;

    protected BaseJooqRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** The table this repository reads and writes. */
    protected abstract Table<? extends Record> getTable();

    /** The entity class rows are read into. */
    protected abstract Class<T> getEntityClass();

    /** Copies an entity's values onto a record of the table. */
    protected abstract void mapEntityToRecord(T entity, Record record);

    public abstract T create(T entity) throws DataAccessException;

    public abstract List<T> createBatch(List<T> entities) throws DataAccessException;

    public abstract T update(T entity) throws DataAccessException;

    public abstract Optional<T> findById(ID id) throws DataAccessException;

    /** Every row of the table. */
    public List<T> findAll() throws DataAccessException {
        return dslContext.selectFrom(getTable()).fetchInto(getEntityClass());
    }

    /** Rejects a missing or non-positive id. */
    protected void validateId(Integer id, String name) {
        if (id == null || id <= 0) {
            throw new IllegalArgumentException(name + " must be a positive id");
        }
    }

    /** Rejects a missing value. */
    protected void validateNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

    /** Rejects a missing or blank text. */
    protected void validateNotEmpty(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be null or empty");
        }
    }

    /** Runs a database operation; a jOOQ failure is rethrown carrying {@code errorMessage}. */
    protected <R> R handleDatabaseOperation(Supplier<R> operation, String errorMessage) throws DataAccessException {
        try {
            return operation.get();
        } catch (DataAccessException e) {
            throw new DataAccessException(errorMessage + ": " + e.getMessage(), e);
        }
    }

    /** A new, empty record of the table. */
    protected TableRecord<?> createNewRecord() {
        return (TableRecord<?>) dslContext.newRecord(getTable());
    }

    /** Inserts (or updates) the record and reads it back as the entity. */
    protected T storeRecordAndConvert(UpdatableRecord<?> record) {
        record.store();
        return record.into(getEntityClass());
    }
}
