/*
 * Stores and reads saved filters through jOOQ, always limited to the workspace of the current
 * request context from ContextManagerService. Each FILTER row is mapped to and from the Filter
 * DTO. The source string becomes an EntitySource constant by upper-casing it, and the value map is
 * kept as JSONB through the shared ObjectMapper. The personal flag decides whether USER_NAME holds
 * the caller's name or stays null for a shared filter. updateFilter reads the row back through
 * getFilter.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.WORKSPACES;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;
import static com.calvitra.documentstore.db.tables.Filter.FILTER;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.records.FilterRecord;
import com.calvitra.nextgen.dto.Filter;
import com.calvitra.nextgen.exception.DuplicateFilterNameException;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.SelectOnConditionStep;
import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class FilterRepository {

    /**
     * SQLSTATE for a unique-constraint violation; createFilter reports it as a duplicate filter
     * name.
     */
    private static final String UNIQUE_VIOLATION_SQL_STATE = "23505";

    private final DSLContext dslContext;
    private final ContextManagerService contextManagerService;
    private final ObjectMapper mapper;


    /**
     * Inserts into the caller's workspace and returns the generated id. Every failure becomes
     * SQLException, except a unique violation, which becomes DuplicateFilterNameException. An
     * unknown source value that EntitySource.valueOf rejects also becomes SQLException.
     */
    public int createFilter(Filter filter) throws SQLException {


        try {
            // USER_NAME is set only when personal is exactly true; a null or false value stores a
            // shared filter. A source of "abc" is looked up as ABC.
            return dslContext.insertInto(FILTER)
                    .set(FILTER.NAME, filter.getName())
                    .set(FILTER.CATEGORY, filter.getCategory())
                    .set(FILTER.SOURCE, filter.getSource() != null ? EntitySource.valueOf(filter.getSource().toUpperCase()) : null)
                    .set(FILTER.SIMPLE, filter.getSimple())
                    .set(FILTER.VALUE, serialiseValue(filter.getValue()))
                    .set(FILTER.USER_NAME, filter.getPersonal() != null && filter.getPersonal() ? contextManagerService.getContext().getUsername() : null)
                    .set(FILTER.WORKSPACE_ID, contextManagerService.getContext().getWorkspaceId())
                    .returning(FILTER.ID)
                    .fetchOne()
                    .getId();
        } catch (Exception e) {
            // Only the caught exception itself is checked, not its causes.
            if (isUniqueViolation(e)) {
                throw new DuplicateFilterNameException(filter.getName());
            }
            throw new SQLException("Cannot create filter", e);
        }
    }

    private static boolean isUniqueViolation(Exception e) {
        return e instanceof DataAccessException dae && UNIQUE_VIOLATION_SQL_STATE.equals(dae.sqlState());
    }

    /**
     * When no row matches, fetchOne yields null and into fails, so the catch reports not found;
     * any other failure in the block gets the same message. The personal flag is never set on the
     * result.
     */
    public Filter getFilter(Integer id) throws SQLException {
        try {
            val filter = dslContext.select()
                    .from(FILTER)
                    .join(WORKSPACES).on(WORKSPACES.ID.eq(FILTER.WORKSPACE_ID))
                    .where(FILTER.ID.eq(id)
                            .and(FILTER.WORKSPACE_ID.eq(contextManagerService.getContext().getWorkspaceId())))
                    .fetchOne()
                    .into(FilterRecord.class);
            return Filter.builder()
                    .category(filter.getCategory())
                    .source(filter.getSource() != null ? filter.getSource().name() : null)
                    .name(filter.getName())
                    .value(deserialiseValue(filter.getValue()))
                    .simple(filter.getSimple())
                    .id(filter.getId())
                    .build();
        } catch (Exception e) {
            throw new SQLException("No filter found with id " + id);
        }
    }

    /**
     * simple and allFilters are unboxed, so neither may be null. allFilters true returns only
     * shared filters; false returns only the caller's personal ones.
     */
    public List<Filter> getFilters(Boolean simple, String category, String name, Boolean allFilters) {
        SelectOnConditionStep<Record> select = dslContext.select()
                .from(FILTER)
                .join(WORKSPACES).on(WORKSPACES.ID.eq(FILTER.WORKSPACE_ID));
        Condition query = FILTER.WORKSPACE_ID.eq(contextManagerService.getContext().getWorkspaceId());
        if (category != null) {
            // Substring match, so "fin" matches any category containing fin.
            query = query.and(FILTER.CATEGORY.like("%" + category + "%"));
        }
        if (name != null) {
            query = query.and(FILTER.NAME.like("%" + name + "%"));
        }
        // False adds no condition; it does not exclude simple filters.
        if (simple) {
            query = query.and(FILTER.SIMPLE.eq(true));
        }
        if (allFilters) {
            query = query.and(FILTER.USER_NAME.isNull());
        } else {
            // This is an inner join, so a personal filter appears only when its user name has a
            // WORKSPACE_USERS row for the filter's workspace.
            select = select
                    .join(WORKSPACE_USERS).on(FILTER.USER_NAME.eq(WORKSPACE_USERS.USER_NAME)
                            .and(WORKSPACE_USERS.WORKSPACE_ID.eq(FILTER.WORKSPACE_ID)));
            query = query.and(FILTER.USER_NAME.eq(contextManagerService.getContext().getUsername()));
        }
        val filters = select
                .where(query)
                .fetchInto(FilterRecord.class);

        if (filters.isEmpty()) {
            return List.of();
        }

        // A value that cannot be read becomes null instead of failing the whole list.
        return filters.stream().map(f -> Filter.builder()
                .category(f.getCategory())
                .source(f.getSource() != null ? f.getSource().name() : null)
                .name(f.getName())
                .value(deserialiseValue(f.getValue()))
                .simple(f.getSimple())
                .id(f.getId())
                .build()).toList();
    }

    /**
     * Updates name, category, source, simple and value only. USER_NAME and WORKSPACE_ID stay as
     * they are, so personal and shared cannot be switched here. Unique violations are not mapped.
     */
    public Filter updateFilter(Filter filter) throws SQLException {
        val rowsUpdated = dslContext.update(FILTER)
                .set(FILTER.NAME, filter.getName())
                .set(FILTER.CATEGORY, filter.getCategory())
                .set(FILTER.SOURCE, filter.getSource() != null ? EntitySource.valueOf(filter.getSource().toUpperCase()) : null)
                .set(FILTER.SIMPLE, filter.getSimple())
                .set(FILTER.VALUE, serialiseValue(filter.getValue()))
                .where(FILTER.ID.eq(filter.getId()))
                .and(FILTER.WORKSPACE_ID.eq(contextManagerService.getContext().getWorkspaceId()))
                .execute();
        // Zero rows means the id is unknown or belongs to another workspace.
        if (rowsUpdated == 0) {
            throw new SQLException("Failed to update filter: " + filter.getName());
        }

        return getFilter(filter.getId());
    }



    /**
     * Deletes only within the caller's workspace. It returns false when nothing matched.
     */
    public boolean deleteFilter(Integer id) {
        val deleted = dslContext.deleteFrom(FILTER)
                .where(FILTER.ID.eq(id))
                .and(FILTER.WORKSPACE_ID.eq(contextManagerService.getContext().getWorkspaceId()))
                .execute();
        return deleted > 0;
    }

    /**
     * Any failure, including a null column making json.data() throw, is logged and yields null.
     */
    private Map<String,Object> deserialiseValue(JSONB json) {
        try {
            return mapper.readValue(json.data(), Map.class);
        } catch (Exception e) {
            log.warn("Can't deserialise filter value '{}': {}", json, e);
            return null;
        }
    }

    /**
     * If writing fails, the failure is logged and null goes to JSONB.valueOf instead of stopping
     * the write.
     */
    private JSONB serialiseValue(Map<String,Object> value) {
        String json = null;
        try {
            json = mapper.writeValueAsString(value);
        } catch (Exception e) {
            log.warn("Can't serialise filter value '{}': {}", value, e);
        }
        return JSONB.valueOf(json);
    }
}
