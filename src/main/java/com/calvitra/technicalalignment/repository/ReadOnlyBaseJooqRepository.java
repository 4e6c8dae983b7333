/*
 * Base for jOOQ repositories over data that is only read: create, createBatch and update always
 * throw, and so does entity-to-record mapping, leaving reads to BaseJooqRepository.
 */
package com.calvitra.technicalalignment.repository;

import java.util.List;

import org.jooq.DSLContext;
import org.springframework.dao.DataAccessException;

public abstract class ReadOnlyBaseJooqRepository<T, ID> extends BaseJooqRepository<T, ID> {

    protected ReadOnlyBaseJooqRepository(DSLContext dslContext) {
        super(dslContext);
    }

    @Override
    public T create(T entity) throws DataAccessException {
        // UnsupportedOperationException is not a DataAccessException, so handlers written only for
        // database errors will not catch these refusals.
        throw new UnsupportedOperationException("Create operation is not supported for read-only repository");
    }

    @Override
    public List<T> createBatch(List<T> entities) throws DataAccessException {
        throw new UnsupportedOperationException("Create batch operation is not supported for read-only repository");
    }

    @Override
    public T update(T entity) throws DataAccessException {
        throw new UnsupportedOperationException("Update operation is not supported for read-only repository");
    }

    /**
     * With every write refused, no entity ever needs mapping onto a record here, so this also
     * throws.
     */
    @Override
    protected void mapEntityToRecord(T entity, org.jooq.Record record) {
        throw new UnsupportedOperationException("Entity to record mapping is not needed for read-only repository");
    }
}
