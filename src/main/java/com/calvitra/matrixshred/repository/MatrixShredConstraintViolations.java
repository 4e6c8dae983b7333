/*
 * Turns a database unique-constraint failure raised while writing Matrix Shred rows into a
 * MatrixShredException, choosing the error code from the violated constraint's name. Only errors
 * with SQL state 23505 whose constraint name starts with matrix_shred_ are considered, and the
 * name's suffix then selects the refusal. Callers pass the caught DataAccessException and throw
 * what comes back, so unrelated failures propagate unchanged.
 */
package com.calvitra.matrixshred.repository;

import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;

import org.jooq.exception.DataAccessException;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/**
 * Classifies a Matrix Shred unique-constraint violation into the typed refusal that surfaces to
 * the caller, so the user is told which rule was hit.
 *
 * <p>A name clash is refused with {@code NAME_ALREADY_EXISTS}; a second active build is refused
 * with {@code BUILD_IN_PROGRESS}. Any other violation is passed back unchanged.
 */
final class MatrixShredConstraintViolations {

    /**
     * 23505 is the PostgreSQL SQLSTATE for unique_violation; any other state is left unclassified.
     */
    private static final String UNIQUE_VIOLATION_SQL_STATE = "23505";

    /**
     * Only constraints whose names carry this prefix count, so unique indexes belonging to other
     * tables are never mapped to a Matrix Shred refusal.
     */
    private static final String MATRIX_SHRED_INDEX_PREFIX = "matrix_shred_";

    private static final String NAME_INDEX_SUFFIX = "_name_uq";

    private static final String BUILDING_INDEX_SUFFIX = "_building_uq";

    private MatrixShredConstraintViolations() {
    }

    /**
     * Throws the typed refusal for a Matrix Shred name or building uniqueness violation;
     * otherwise returns the original exception for the caller to throw.
     */
    static RuntimeException refusalFor(DataAccessException e, MatrixShredEntityType entityType) throws MatrixShredException {
        // Null unless this is a unique violation on a matrix_shred_ constraint; a null index falls
        // through to returning e.
        String index = violatedMatrixShredIndex(e);
        // The entity's display name is placed into the user-facing message.
        String entity = entityType.getDisplayName();

        // Suffixes are matched with endsWith against the full constraint name that survived the
        // prefix check.
        if (index != null && index.endsWith(NAME_INDEX_SUFFIX)) {
            throw new MatrixShredException(
                    MatrixShredErrorCode.NAME_ALREADY_EXISTS,
                    "A Matrix Shred with this name already exists on this " + entity + ".",
                    null
            );
        } else if (index != null && index.endsWith(BUILDING_INDEX_SUFFIX)) {
            throw new MatrixShredException(
                    MatrixShredErrorCode.BUILD_IN_PROGRESS,
                    "A Matrix Shred is already building on this " + entity + ". Wait for it to finish.",
                    null
            );
        } else {
            // Returning instead of throwing lets a caller write throw refusalFor(e, type), so
            // every path of the caller ends in a throw.
            return e;
        }
    }

    private static String violatedMatrixShredIndex(DataAccessException e) {
        // jOOQ's sqlState() reports the state of the underlying SQLException.
        if (!UNIQUE_VIOLATION_SQL_STATE.equals(e.sqlState())) {
            return null;
        }

        // getCause(PSQLException.class) searches the cause chain for the driver exception. If that
        // exception, its server message or the constraint name is missing, the violation stays
        // unclassified.
        PSQLException cause = e.getCause(PSQLException.class);
        ServerErrorMessage serverError = cause == null ? null : cause.getServerErrorMessage();
        String constraint = serverError == null ? null : serverError.getConstraint();

        return constraint != null && constraint.startsWith(MATRIX_SHRED_INDEX_PREFIX) ? constraint : null;
    }
}
