package com.calvitra.nextgen.kanbanstages.stagesimport;

/**
 * What went wrong with an uploaded stage spreadsheet, carried to the client as
 * a stable {@code code} alongside the human-facing message.
 */
public enum StagesImportErrorCode {

    /** Not an .xlsx workbook, or one that could not be read. */
    UNREADABLE_FILE,

    /** No stages at all, including a file that is only the header row. */
    NO_STAGES,

    /** Rows that cannot be imported. */
    INVALID_ROWS,

    /** Stages on the board still hold cards. */
    STAGES_HOLD_CARDS
}
