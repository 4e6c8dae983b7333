package com.calvitra.docupload;

/** An uploaded document was refused or could not be taken in. */
public class FileUploadException extends Exception {

    public FileUploadException(String message) {
        super(message);
    }

    public FileUploadException(String message, Exception cause) {
        super(message, cause);
    }
}
