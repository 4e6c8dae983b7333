/*
 * Turns exceptions thrown by controllers into HTTP responses, each with a log entry at a level
 * chosen per type. Spring picks the handler whose declared exception type is closest to the thrown
 * one, so the Exception handler is only the fallback. Standard MVC exceptions go to the inherited
 * ResponseEntityExceptionHandler methods, one of which is overridden here for bean validation.
 * Most handlers share one path: getErrorMessageOrDefault picks the client message, a logging
 * helper writes it with the stack trace, and a fixed status is returned. A few build their body
 * directly or send no body.
 */
package com.calvitra.controller.advisor;

import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.docset.TermInstanceGenerationException;
import com.calvitra.documenttemplate.exception.DocumentTemplateNotFoundException;
import com.calvitra.documenttemplate.exception.DocumentTemplateValidationException;
import com.calvitra.docupload.FileUploadException;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.exception.DiscoverySnapshotException;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.exception.GenericNoContentException;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.exception.JsonBuilderException;
import com.calvitra.nextgen.dto.DocumentTitleErrorResponse;
import com.calvitra.nextgen.exception.DocumentTitleValidationException;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.response.ErrorResponse;
import com.calvitra.security.exception.UnauthorizedException;
import com.calvitra.security.exception.VirusScanException;
import com.calvitra.settings.exception.CollectionCategoriesUnexpectedException;
import com.calvitra.settings.exception.ContractCategoriesValidationException;
import com.calvitra.sse.exception.SseFlowNotOwnedException;
import com.calvitra.usermanagement.UserAlreadyExistsException;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.CommonUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.LimitExceededException;
import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@Slf4j
@ControllerAdvice
public class GenericControllerAdvisor extends ResponseEntityExceptionHandler {

    /**
     * A message of this many characters or more is replaced by the handler's default text; see
     * getErrorMessageOrDefault.
     */
    private static final int MAX_MESSAGE_LENGTH = 400;
    /**
     * SLF4J pattern filled first with the client-facing message, then with the stack trace string.
     */
    private static final String ERROR_COLON_STACKTRACE = "{}: {}";

    /**
     * Also reached by SQLException subclasses that have no closer handler. The exception's own
     * message goes to the client when it is short and non-blank.
     */
    @ExceptionHandler(SQLException.class)
    protected ResponseEntity<Object> handleSQLException(Exception exception) {
        ErrorResponse bodyOfResponse = getErrorMessageOrDefault(exception, "Error running query on database");
        logDetailedError(exception, bodyOfResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(bodyOfResponse);
    }

    /**
     * LimitExceededException extends NamingException, so this handler wins over the
     * NamingException one below. Both answer 500 and differ only in their default text.
     */
    @ExceptionHandler(LimitExceededException.class)
    protected ResponseEntity<Object> handleLimitExceededException(Exception exception) {
        ErrorResponse bodyOfResponse = getErrorMessageOrDefault(exception, "Error with limit being exceeded");
        logDetailedError(exception, bodyOfResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(bodyOfResponse);
    }

    /**
     * Reached by NamingException and by its subclasses other than LimitExceededException.
     */
    @ExceptionHandler(NamingException.class)
    protected ResponseEntity<Object> handleNamingException(Exception exception) {
        ErrorResponse bodyOfResponse = getErrorMessageOrDefault(exception, "Error with naming creating database connection");
        logDetailedError(exception, bodyOfResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(bodyOfResponse);
    }

    @ExceptionHandler(DatabaseConnectionException.class)
    protected ResponseEntity<Object> handleDatabaseConnectionException(Exception exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Error connecting to database");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(errorResponse);
    }

    @ExceptionHandler(JsonBuilderException.class)
    protected ResponseEntity<Object> handleJsonBuilderException(Exception exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Error building JSON response");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(errorResponse);
    }

    @ExceptionHandler(TermInstanceGenerationException.class)
    protected ResponseEntity<Object> handleTermInstanceGenerationException(Exception exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Unexpected error when retrieving term instance");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(errorResponse);
    }

    /**
     * Unlike its neighbours, this handler answers 409 and logs at warn level.
     */
    @ExceptionHandler(UserAlreadyExistsException.class)
    protected ResponseEntity<Object> handleUserAlreadyExistsException(UserAlreadyExistsException exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "User already exists");
        logDetailedWarning(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(errorResponse);
    }

    @ExceptionHandler(UserManagementException.class)
    protected ResponseEntity<Object> handleUserManagementException(Exception exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Error processing user");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(errorResponse);
    }

    /**
     * Fallback for any exception with no closer handler here or in the base class. A short,
     * non-blank exception message is still passed to the client as is.
     */
    @ExceptionHandler(Exception.class)
    protected ResponseEntity<Object> handleUnexpectedException(Exception exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Unexpected error occurred");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(errorResponse);
    }

    /**
     * Logged as a warning, while the AuthorizationDeniedException handler below logs as an error.
     * Both answer 403.
     */
    @ExceptionHandler(SseFlowNotOwnedException.class)
    public ResponseEntity<ErrorResponse> handleSseFlowNotOwned(SseFlowNotOwnedException exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Access Denied");
        logDetailedWarning(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(errorResponse);
    }

    /**
     * Reached when Spring Security's authorization denies a call. The stack trace is logged at
     * error level.
     */
    @ExceptionHandler(AuthorizationDeniedException.class)
    public ResponseEntity<ErrorResponse> handleAuthorizationDeniedException(AuthorizationDeniedException exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Access Denied");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(errorResponse);
    }

    /*** Specific Exceptions ***/

    @ExceptionHandler(FileUploadException.class)
    protected ResponseEntity<Object> handleFileUploadException(FileUploadException exception) {
        // Upload failures answer 400 and are logged at info level with the stack trace.
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Could not read/analyze document.");
        logDetailedInfo(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(errorResponse);
    }

    /**
     * Answers 422. The message skips the length cap of getErrorMessageOrDefault, so it is passed
     * through whatever its length.
     */
    @ExceptionHandler(VirusScanException.class)
    protected ResponseEntity<Object> handleVirusScanException(VirusScanException exception) {
        // No field is set; the body carries only the exception message.
        ErrorResponse errorResponse = new ErrorResponse(null, exception.getMessage());
        logDetailedWarning(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(errorResponse);
    }

    /**
     * Overloads handleSQLException by parameter type, and Spring binds it through the annotation,
     * not the name. The status comes from the exception's getStatus, and the failure is logged as
     * a warning.
     */
    @ExceptionHandler(DiscoverySnapshotException.class)
    protected ResponseEntity<Object> handleSQLException(DiscoverySnapshotException snapshotException) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(snapshotException, "Error running query on database");
        logDetailedWarning(snapshotException, errorResponse);
        return ResponseEntity.status(snapshotException.getStatus())
                .body(errorResponse);
    }

    @ExceptionHandler(DocumentTitleValidationException.class)
    protected ResponseEntity<Object> handleDocumentTitleValidationException(DocumentTitleValidationException exception) {
        // The body is built from the exception's error code, not its message, so the client gets a
        // DocumentTitleErrorResponse instead of an ErrorResponse. The status is 409.
        DocumentTitleErrorResponse errorResponse = DocumentTitleErrorResponse.from(exception.getErrorCode());
        logDetailedInfo(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(errorResponse);
    }

    /**
     * Subclasses such as NumberFormatException land here too, unless a closer handler exists. All
     * answer 409 and are logged at info level.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    protected ResponseEntity<Object> handleIllegalArgumentException(IllegalArgumentException exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Bad argument used");
        logDetailedInfo(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(errorResponse);
    }

    @ExceptionHandler(RagApiResponseException.class)
    protected ResponseEntity<Object> handleRagApiResponseException(RagApiResponseException exception) {
        // Returned to the UI, a clean message. No technical details.
        ErrorResponse errorResponse = new ErrorResponse(null, "The document service is temporarily unavailable. Please try again in a few minutes.");

        // Logged as an error with the exception's own message and stack trace
        ErrorResponse detailedErrorResponse = new ErrorResponse(null, exception.getMessage());
        logDetailedError(exception, detailedErrorResponse);

        // The client never sees the exception text; that text goes only into the log entry built
        // above.
        return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(errorResponse);
    }

    /**
     * Overloads handleIllegalArgumentException by parameter type but handles IOException and its
     * subclasses.
     */
    @ExceptionHandler(IOException.class)
    protected ResponseEntity<Object> handleIllegalArgumentException(IOException exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "IOException was thrown by the system");
        // Broken pipe errors are logged briefly, without the stack trace.
        if (StringUtils.containsIgnoreCase(ExceptionUtils.getRootCauseMessage(exception), "Broken pipe")) {
            logShortInfo(errorResponse);
        } else {
            logDetailedError(exception, errorResponse);
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
    }

    /**
     * Logs only the message at info level, without a stack trace, and answers 409.
     */
    @ExceptionHandler(ValidateException.class)
    protected ResponseEntity<Object> handleValidateException(Exception exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Error validating request");
        logShortInfo(errorResponse);
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(errorResponse);
    }

    /**
     * Answers 401 with the message and logs at error level with the stack trace.
     */
    @ExceptionHandler(UnauthorizedException.class)
    protected ResponseEntity<Object> handleUnauthorizedException(UnauthorizedException exception) {
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, "Unauthorized request");
        logDetailedError(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(errorResponse);
    }

    /**
     * Answers 404 with an empty body and writes no log entry; the exception's message is not used.
     */
    @ExceptionHandler(GenericNotFoundException.class)
    protected ResponseEntity<Object> handleGenericNotFoundException(GenericNotFoundException exception) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    @ExceptionHandler(GenericBadRequestException.class)
    protected ResponseEntity<Object> handleGenericBadRequestException(GenericBadRequestException exception) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ErrorResponse(null, exception.getMessage()));
    }

    @ExceptionHandler(DocumentTemplateNotFoundException.class)
    protected ResponseEntity<Object> handleDocumentTemplateNotFoundException(DocumentTemplateNotFoundException exception) {
        // The raw message is used for both the log and the body, with no length cap and no
        // default. A null message is passed on as null.
        logDetailedWarning(exception, new ErrorResponse(null, exception.getMessage()));
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ErrorResponse(null, exception.getMessage()));
    }

    @ExceptionHandler(DocumentTemplateValidationException.class)
    protected ResponseEntity<Object> handleDocumentTemplateValidationException(DocumentTemplateValidationException exception) {
        // Same shape as the not-found handler above, but it answers 400.
        logDetailedWarning(exception, new ErrorResponse(null, exception.getMessage()));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ErrorResponse(null, exception.getMessage()));
    }

    /**
     * Answers 204 with no body and writes no log entry.
     */
    @ExceptionHandler(GenericNoContentException.class)
    protected ResponseEntity<Object> handleGenericNoContentException(GenericNoContentException exception) {
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    @ExceptionHandler(CollectionCategoriesUnexpectedException.class)
    protected ResponseEntity<Object> handleCollectionCategoriesUnexpectedException(CollectionCategoriesUnexpectedException exception) {
        // The default is the exception's own message. A message of 400 characters or more is still
        // sent unchanged, and a null or blank one is passed on as it is.
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, exception.getMessage());
        logDetailedInfo(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(errorResponse);
    }

    @ExceptionHandler(ContractCategoriesValidationException.class)
    protected ResponseEntity<Object> handleContractCategoriesValidationException(ContractCategoriesValidationException exception) {
        // Follows the same message rule as the handler above, with 400 and info-level logging.
        ErrorResponse errorResponse = getErrorMessageOrDefault(exception, exception.getMessage());
        logDetailedInfo(exception, errorResponse);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(errorResponse);
    }

    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        List<FieldError> fieldErrors = ex.getBindingResult().getFieldErrors();
        List<ErrorResponse> errors = new ArrayList<>();
        for (FieldError fieldError : fieldErrors) {
            ErrorResponse errorResponse = new ErrorResponse(fieldError.getField(), fieldError.getDefaultMessage());
            errors.add(errorResponse);
        }

        // Logs only when there are field errors. The body is still a list, empty if there were
        // none.
        if (!errors.isEmpty()) {
            String errorMessages = Arrays.toString(errors.toArray());
            log.error(errorMessages);
        }

        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errors);
    }

    /**************************************** Logging Helpers **********************************************************************/

    protected void logShortInfo(ErrorResponse errorResponse) {
        // Logs only the message at info level, without a stack trace.
        log.info(errorResponse.getError());
    }

    /**
     * Logs at error level with the message and the stack trace text from CommonUtils. The warning
     * and info helpers below differ only in level.
     */
    protected void logDetailedError(Exception exception, ErrorResponse errorResponse) {
        log.error(ERROR_COLON_STACKTRACE, errorResponse.getError(), CommonUtils.getStackTrace(exception));
    }

    protected void logDetailedWarning(Exception exception, ErrorResponse errorResponse) {
        log.warn(ERROR_COLON_STACKTRACE, errorResponse.getError(), CommonUtils.getStackTrace(exception));
    }

    protected void logDetailedInfo(Exception exception, ErrorResponse errorResponse) {
        log.info(ERROR_COLON_STACKTRACE, errorResponse.getError(), CommonUtils.getStackTrace(exception));
    }

    /**************************************** Utility Methods **********************************************************************/

    public ErrorResponse getErrorMessageOrDefault(Exception exception, String defaultMessage) {
        // For example, a null or whitespace message yields the default, and so does one of 400
        // characters or more. A 399-character message is kept. The field of the returned
        // ErrorResponse is always null.
        String thrownErrorMessage = exception.getMessage();
        String errorMessage = StringUtils.isNotBlank(thrownErrorMessage) && thrownErrorMessage.length() < MAX_MESSAGE_LENGTH ?
                thrownErrorMessage : defaultMessage;

        return new ErrorResponse(null, errorMessage);
    }
}
