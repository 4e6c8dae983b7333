/*
 * Reports one failed change from a review save as index, kind and code plus the address fields of
 * that change. NON_NULL drops unset fields from the JSON. Each factory fills only the fields that
 * fit its kind: column and group errors set just columnRef, which holds the group ref for GROUP,
 * while cell errors copy the column ref and the three position fields of the cell.
 */
package com.calvitra.nextgen.dto.shredding;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Per-change failure from a review save; index is the position of the change in its list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ShredReviewError(
        int index,
        ShredReviewError.Kind kind,
        ShredReviewError.Code code,
        String columnRef,
        Integer paragraphId,
        Integer cellId,
        Integer sentenceStart) {

    public enum Kind { CELL, COLUMN, GROUP }

    public enum Code {
        UNKNOWN_COLUMN, UNKNOWN_GROUP, UNKNOWN_ROW, INVALID_VALUE, UNKNOWN_OPTION, INACTIVE_PERSON, NOT_RENAMABLE,
        NOT_DUPLICABLE, NOT_REMOVABLE, NAME_IN_USE, NAME_INVALID, COLUMN_USED_BY_FORMULA, INVALID_FORMULA
    }

    public static ShredReviewError column(int index, Code code, String columnRef) {
        return new ShredReviewError(index, Kind.COLUMN, code, columnRef, null, null, null);
    }

    /**
     * The group ref goes into columnRef, because the record has no separate group field.
     */
    public static ShredReviewError group(int index, Code code, String groupRef) {
        return new ShredReviewError(index, Kind.GROUP, code, groupRef, null, null, null);
    }

    /** A group error for GROUP, otherwise a column error. */
    public static ShredReviewError of(int index, Kind kind, Code code, String ref) {
        // Every kind other than GROUP, CELL included, produces a COLUMN error.
        return kind == Kind.GROUP ? group(index, code, ref) : column(index, code, ref);
    }

    public static ShredReviewError cell(int index, Code code, ShredCellChange change) {
        // A null change still yields a CELL error, but with only index and code set, so its JSON
        // has no address.
        if (change == null) {
            return new ShredReviewError(index, Kind.CELL, code, null, null, null, null);
        }
        return new ShredReviewError(index, Kind.CELL, code, change.columnRef(),
                change.paragraphId(), change.cellId(), change.sentenceStart());
    }
}
