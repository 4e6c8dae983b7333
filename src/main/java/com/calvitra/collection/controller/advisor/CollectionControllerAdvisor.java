/*
 * Turns exceptions thrown from handlers in the collection controller package into a map body with
 * an error code and a message, sent with the HTTP status that fits each failure. Spring picks the
 * most specific matching handler for a thrown type, so the general CollectionException handler
 * answers only types that no narrower handler here matches. Highest precedence makes this advice
 * win over other ControllerAdvice beans that handle the same types.
 */
package com.calvitra.collection.controller.advisor;

import com.calvitra.collection.exception.CollectionErrorCode;
import com.calvitra.collection.exception.CollectionException;
import com.calvitra.collection.exception.CollectionNotFoundException;
import com.calvitra.collection.exception.InvalidOAuthStateException;
import com.calvitra.collection.exception.MissingCollectionFilesException;
import com.calvitra.collection.exception.SharepointAuthenticationRequiredException;
import com.calvitra.collection.exception.UnsupportedCollectionFileTypeException;
import com.calvitra.collection.service.CollectionFileTypeValidator;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice(basePackages = "com.calvitra.collection.controller")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CollectionControllerAdvisor {

    /**
     * Every handler below uses these two keys, so all error bodies share the same shape.
     */
    private static final String ERROR_CODE = "error";
    private static final String ERROR_MESSAGE_KEY = "message";

    @ExceptionHandler(SharepointAuthenticationRequiredException.class)
    public ResponseEntity<Map<String, String>> handleSharepointAuthRequired(SharepointAuthenticationRequiredException ex) {
        // Map.of rejects null values, so this needs a non-null exception message; 401 tells the
        // caller that SharePoint authentication is required first.
        Map<String, String> error = Map.of(ERROR_CODE, "SHAREPOINT_AUTH_REQUIRED", ERROR_MESSAGE_KEY, ex.getMessage());
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error);
    }

    @ExceptionHandler(InvalidOAuthStateException.class)
    public ResponseEntity<Map<String, String>> handleInvalidOAuthState(InvalidOAuthStateException ex) {
        Map<String, String> error = Map.of(ERROR_CODE, "INVALID_OAUTH_STATE", ERROR_MESSAGE_KEY, ex.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }

    /**
     * HTTP 400 — one or more uploaded files have an unsupported extension. The body carries
     * a human-readable {@code message} listing the supported extensions and a {@code files}
     * field listing the rejected file names.
     */
    @ExceptionHandler(UnsupportedCollectionFileTypeException.class)
    public ResponseEntity<Map<String, String>> handleUnsupportedFileType(UnsupportedCollectionFileTypeException ex) {
        // Each supported extension gets a leading dot, and the results are joined by commas
        // without spaces, so pdf and docx give ".pdf,.docx"; the collection's iteration order
        // decides the order.
        String supported = CollectionFileTypeValidator.SUPPORTED_EXTENSIONS.stream()
                .map(ext -> "." + ext)
                .collect(Collectors.joining(","));
        // Unlike the other handlers, this body adds a third "files" key alongside the error code
        // and message.
        Map<String, String> error = Map.of(
                ERROR_CODE, "UNSUPPORTED_FILE_TYPE",
                ERROR_MESSAGE_KEY, "Not supported. You can only upload file types: " + supported,
                "files", String.join(", ", ex.getRejectedFileNames()));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }

    /**
     * HTTP 400 — the collection files of the request are missing.
     */
    @ExceptionHandler(MissingCollectionFilesException.class)
    public ResponseEntity<Map<String, String>> handleMissingFiles(MissingCollectionFilesException ex) {
        Map<String, String> error = Map.of(ERROR_CODE, "MISSING_FILES", ERROR_MESSAGE_KEY, ex.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }

    /**
     * Collection not found — answered with the status of
     * {@link CollectionErrorCode#COLLECTION_NOT_FOUND}.
     */
    @ExceptionHandler(CollectionNotFoundException.class)
    public ResponseEntity<Map<String, String>> handleCollectionNotFound(CollectionNotFoundException ex) {
        Map<String, String> error = Map.of(
                ERROR_CODE, CollectionErrorCode.COLLECTION_NOT_FOUND.name(),
                ERROR_MESSAGE_KEY, ex.getMessage());
        // The status comes from the enum constant rather than a literal, so changing that
        // constant's status changes this response too.
        return ResponseEntity.status(CollectionErrorCode.COLLECTION_NOT_FOUND.getStatus()).body(error);
    }

    /**
     * Fallback for any CollectionException that none of the narrower handlers above matches.
     */
    @ExceptionHandler(CollectionException.class)
    public ResponseEntity<Map<String, String>> handleCollectionException(CollectionException ex) {
        Map<String, String> error = Map.of(
                ERROR_CODE, ex.getErrorCode().name(),
                ERROR_MESSAGE_KEY, ex.getMessage());
        // Both the code name and the status come from the exception's error code, so a null error
        // code would throw NullPointerException here.
        return ResponseEntity.status(ex.getErrorCode().getStatus()).body(error);
    }
}
