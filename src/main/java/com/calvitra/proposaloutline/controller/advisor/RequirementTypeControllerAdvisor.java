/*
 * Maps errors from RequirementTypeController only. Its Order(-1) sorts ahead of
 * ProposalOutlineControllerAdvice at Order(0), which also covers that controller's package.
 * Not-found maps to 404, validation failures to 400, edit refusal to 403 and locking failures to
 * 423. Requirement-type bodies are built with RequirementTypeErrorResponse.from, from the error
 * code plus the exception message. Logging goes through the inherited logDetailedWarning. The
 * ErrorResponse passed to it is used only for logging and is never the returned body.
 */
package com.calvitra.proposaloutline.controller.advisor;

import com.calvitra.controller.advisor.GenericControllerAdvisor;
import com.calvitra.exception.LockingException;
import com.calvitra.proposaloutline.controller.RequirementTypeController;
import com.calvitra.proposaloutline.dto.OutlineErrorResponse;
import com.calvitra.proposaloutline.dto.RequirementTypeErrorResponse;
import com.calvitra.proposaloutline.exception.OutlineEditForbiddenException;
import com.calvitra.proposaloutline.exception.RequirementTypeNotFoundException;
import com.calvitra.proposaloutline.exception.RequirementTypeValidationException;
import com.calvitra.response.ErrorResponse;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Order(-1)
@ControllerAdvice(assignableTypes = {RequirementTypeController.class})
public class RequirementTypeControllerAdvisor extends GenericControllerAdvisor {

    // Unlike the outline handlers, both requirement-type bodies include the exception message
    // alongside the code.
    @ExceptionHandler(RequirementTypeNotFoundException.class)
    public ResponseEntity<RequirementTypeErrorResponse> handleNotFound(RequirementTypeNotFoundException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(RequirementTypeErrorResponse.from(e.getErrorCode(), e.getMessage()));
    }

    @ExceptionHandler(RequirementTypeValidationException.class)
    public ResponseEntity<RequirementTypeErrorResponse> handleValidation(RequirementTypeValidationException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(RequirementTypeErrorResponse.from(e.getErrorCode(), e.getMessage()));
    }

    // Gives the same status and body as the package-wide handler for this exception. Because of
    // the ordering, this one answers for RequirementTypeController and uses the inherited logging.
    @ExceptionHandler(OutlineEditForbiddenException.class)
    public ResponseEntity<OutlineErrorResponse> handleEditForbidden(OutlineEditForbiddenException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(OutlineErrorResponse.from(e.getErrorCode()));
    }

    // This handler does no logging. LockingException can come from the update, lock and unlock
    // endpoints, and each case becomes 423 with the exception message.
    @ExceptionHandler(LockingException.class)
    public ResponseEntity<ErrorResponse> handleLocking(LockingException e) {
        return ResponseEntity.status(HttpStatus.LOCKED)
                .body(new ErrorResponse(null, e.getMessage()));
    }
}
