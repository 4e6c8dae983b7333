/*
 * Checked exception for a stages workbook that cannot become stages, pairing an error code with a
 * user-facing message and a list of details. The static factories build the two fixed cases, an
 * unreadable file and a file with no stages. The unreadable case can also carry the underlying
 * read failure as its cause.
 */
package com.calvitra.nextgen.kanbanstages.exception;

import com.calvitra.nextgen.kanbanstages.stagesimport.StagesImportErrorCode;

import java.util.List;

/** A stages workbook that cannot become stages, carrying a code and plain-language details. */
public class StagesImportException extends Exception {

    private static final String UNREADABLE_MESSAGE =
            "The file could not be read. Start from a file exported from Pipeline Stages.";

    private static final String NO_STAGES_MESSAGE =
            "The file has no stages. Add at least one stage row and try again.";

    private final StagesImportErrorCode code;
    private final List<String> details;

    public StagesImportException(StagesImportErrorCode code, String message, List<String> details) {
        super(message);
        this.code = code;
        // A null list becomes empty and any other list is copied, so getDetails never returns null
        // and later changes to the caller's list do not show through; List.copyOf rejects null
        // elements.
        this.details = details == null ? List.of() : List.copyOf(details);
    }

    public static StagesImportException unreadable() {
        return new StagesImportException(StagesImportErrorCode.UNREADABLE_FILE, UNREADABLE_MESSAGE, List.of());
    }

    public static StagesImportException unreadable(Throwable readFailure) {
        StagesImportException unreadable = unreadable();
        unreadable.initCause(readFailure);
        return unreadable;
    }

    public static StagesImportException noStages() {
        return new StagesImportException(StagesImportErrorCode.NO_STAGES, NO_STAGES_MESSAGE, List.of());
    }

    public StagesImportErrorCode getCode() {
        return code;
    }

    public List<String> getDetails() {
        return details;
    }
}
