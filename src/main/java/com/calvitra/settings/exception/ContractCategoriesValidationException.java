package com.calvitra.settings.exception;

/** Contract categories sent by the user are not valid. */
public class ContractCategoriesValidationException extends Exception {

    public ContractCategoriesValidationException(String message) {
        super(message);
    }
}
