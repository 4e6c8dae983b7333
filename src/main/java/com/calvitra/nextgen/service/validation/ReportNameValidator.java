/*
 * Checks report names: not blank, no characters that are illegal in file names, at most 255
 * characters, and not already used by another report of the same record.
 */
package com.calvitra.nextgen.service.validation;

import com.calvitra.nextgen.exception.ReportNameErrorCode;
import com.calvitra.nextgen.exception.ReportNameValidationException;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class ReportNameValidator {

    private static final int MAX_LENGTH = 255;
    private static final Pattern INVALID_CHARACTERS = Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * The length is measured on the trimmed name, which is what callers store.
     */
    public void validateFormat(String name) throws ReportNameValidationException {
        if (name == null || name.isBlank()) {
            throw new ReportNameValidationException(ReportNameErrorCode.NAME_EMPTY);
        }
        if (INVALID_CHARACTERS.matcher(name).find()) {
            throw new ReportNameValidationException(ReportNameErrorCode.NAME_INVALID_CHARACTERS);
        }
        if (name.trim().length() > MAX_LENGTH) {
            throw new ReportNameValidationException(ReportNameErrorCode.NAME_TOO_LONG);
        }
    }

    public void rejectIfDuplicate(boolean duplicate) throws ReportNameValidationException {
        rejectIfDuplicate(duplicate, ReportNameErrorCode.NAME_ALREADY_EXISTS);
    }

    public void rejectIfDuplicate(boolean duplicate, ReportNameErrorCode code) throws ReportNameValidationException {
        if (duplicate) {
            throw new ReportNameValidationException(code);
        }
    }
}
