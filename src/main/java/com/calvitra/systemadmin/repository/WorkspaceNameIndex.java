/*
 * Tells whether an exception breaks the case-insensitive workspace-name unique index, checking the
 * SQL state first and then the constraint name that the Postgres server reported.
 */
package com.calvitra.systemadmin.repository;

import org.jooq.exception.DataAccessException;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/**
 * Knows how Postgres names the case-insensitive workspace-name uniqueness index, so callers
 * can turn that constraint being violated into a {@code ValidateException} instead of a
 * generic SQL error.
 */
final class WorkspaceNameIndex {

    private static final String UNIQUE_VIOLATION_SQL_STATE = "23505";
    private static final String INDEX_NAME = "workspaces_name_case_insensitive_index";

    private WorkspaceNameIndex() {}

    /**
     * Returns false for non-jOOQ exceptions, for other SQL states, for a cause chain with no
     * PSQLException or server message, and for any other unique constraint that shares state
     * 23505.
     */
    static boolean isViolatedBy(Exception e) {
        if (!(e instanceof DataAccessException dataAccessException)
                || !UNIQUE_VIOLATION_SQL_STATE.equals(dataAccessException.sqlState())) {
            return false;
        }
        PSQLException cause = dataAccessException.getCause(PSQLException.class);
        ServerErrorMessage serverError = cause == null ? null : cause.getServerErrorMessage();
        return serverError != null && INDEX_NAME.equals(serverError.getConstraint());
    }
}
