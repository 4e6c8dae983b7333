/*
 * Four named orderings with no fields or behaviour; their declaration order also fixes their
 * ordinal values.
 */
package com.calvitra.visi.everywhere.tools;

public enum BestFitSort {
    OVERALL_FIT,
    NOTICE_TYPE,
    BUYER,
    TITLE
}
