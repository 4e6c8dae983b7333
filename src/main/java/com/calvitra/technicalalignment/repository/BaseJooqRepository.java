/*
 * Common base of the technical-alignment jOOQ repositories: the shared DSLContext, the table and
 * entity class a subclass works on, and the create, batch create, update and find-by-id operations
 * each subclass implements. findAll reads every row of the table into the entity class.
 */
package com.calvitra.technicalalignment.repository;

import java.util.List;
import java.util.Optional;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Table;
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
}
