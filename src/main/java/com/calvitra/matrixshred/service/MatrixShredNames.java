/*
 * Validates a Matrix Shred name with the report name format rules and converts the validator's
 * error codes into Matrix Shred error codes, returning the trimmed name when it passes.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.service.validation.ReportNameValidator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

/**
 * Name checks for Matrix Shreds, using the report name format rules and
 * mapping their failures to Matrix Shred error codes.
 */
@Component
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MatrixShredNames {

    ReportNameValidator nameValidator;

    /**
     * @return the name, trimmed
     */
    public String validName(String name) throws MatrixShredException {
        try {
            nameValidator.validateFormat(name);
        } catch (ReportNameValidationException e) {
            // Too long and invalid characters map one to one; every other validator code is
            // reported as NAME_EMPTY.
            MatrixShredErrorCode code = switch (e.getErrorCode()) {
                case NAME_TOO_LONG -> MatrixShredErrorCode.NAME_TOO_LONG;
                case NAME_INVALID_CHARACTERS -> MatrixShredErrorCode.NAME_INVALID_CHARACTERS;
                default -> MatrixShredErrorCode.NAME_EMPTY;
            };
            throw new MatrixShredException(code);
        }
        // Validation sees the untrimmed name, but callers receive and store the trimmed form.
        return name.trim();
    }
}
