/*
 * Holds one stateless retry-eligibility predicate; the private constructor stops the class from
 * being instantiated.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.matrixshred.entity.MatrixShredStatus;

/** The shared rule for when a Matrix Shred may be retried. */
public final class MatrixShredRetryRules {

    private MatrixShredRetryRules() {
        // utility class
    }

    /**
     * Retry requires a FAILED shred, authorship, and write access on its entity.
     */
    public static boolean canRetry(MatrixShredStatus status, String createdBy, String caller,
            boolean entityWritable) {
        // The status comparison runs first. For a FAILED shred, createdBy must be non-null or
        // equals throws.
        return status == MatrixShredStatus.FAILED && createdBy.equals(caller) && entityWritable;
    }
}
