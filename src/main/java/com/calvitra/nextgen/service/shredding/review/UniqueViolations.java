/*
 * Tells whether a jOOQ data access failure was caused by a unique constraint (PostgreSQL SQL
 * state 23505) anywhere in its cause chain.
 */
package com.calvitra.nextgen.service.shredding.review;

import java.sql.SQLException;

import org.jooq.exception.DataAccessException;

final class UniqueViolations {

    private static final String UNIQUE_VIOLATION = "23505";

    private UniqueViolations() {
    }

    static boolean isUniqueViolation(DataAccessException e) {
        if (UNIQUE_VIOLATION.equals(e.sqlState())) {
            return true;
        }
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sql && UNIQUE_VIOLATION.equals(sql.getSQLState())) {
                return true;
            }
        }
        return false;
    }
}
