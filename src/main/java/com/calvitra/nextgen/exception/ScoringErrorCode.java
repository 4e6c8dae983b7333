/*
 * SKELETON
 */
package com.calvitra.nextgen.exception;

public enum ScoringErrorCode {
    SCORING_NOT_AVAILABLE
}
