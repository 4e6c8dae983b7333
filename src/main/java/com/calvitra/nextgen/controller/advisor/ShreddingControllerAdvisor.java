/*
 * Turns exceptions thrown by the four listed shredding controllers into HTTP responses whose body
 * is a ShredReviewErrorResponse, leaving other controllers to other advice. Spring consults advice
 * with a lower @Order value first, so these handlers take precedence over advice beans with a
 * higher order or none. Every handler follows the same sequence: it logs the exception message at
 * warn level, picks a status and builds the body. A missing template maps to 404 and every other
 * case maps to 400.
 */
package com.calvitra.nextgen.controller.advisor;

import com.calvitra.nextgen.controller.shredding.ContractShreddingController;
import com.calvitra.nextgen.controller.shredding.OpportunityShreddingController;
import com.calvitra.nextgen.controller.shredding.ProposalShreddingController;
import com.calvitra.nextgen.dto.shredding.ShredReviewErrorCode;
import com.calvitra.nextgen.dto.shredding.ShredReviewErrorResponse;
import com.calvitra.nextgen.exception.ExcelSourceRejectedException;
import com.calvitra.nextgen.exception.ShredExportFilterException;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.exception.ShredTemplateNotFoundException;
import com.calvitra.nextgen.exception.ShredTemplateRequiredException;
import com.calvitra.nextgen.miscanalysis.controller.MiscAnalysisShreddingController;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Translates shredding-domain exceptions into the shred review error
 * envelope, scoped to shredding controllers only.
 */
@Slf4j
@Order(0)
@ControllerAdvice(assignableTypes = {
        OpportunityShreddingController.class,
        ProposalShreddingController.class,
        ContractShreddingController.class,
        MiscAnalysisShreddingController.class
})
public class ShreddingControllerAdvisor {

    // The client left out a required template, so this is treated as a bad request carrying only
    // the fixed SHRED_TEMPLATE_REQUIRED code.
    @ExceptionHandler(ShredTemplateRequiredException.class)
    public ResponseEntity<ShredReviewErrorResponse> handleTemplateRequired(ShredTemplateRequiredException e) {
        log.warn("Shred creation rejected: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ShredReviewErrorResponse.from(ShredReviewErrorCode.SHRED_TEMPLATE_REQUIRED));
    }

    @ExceptionHandler(ShredTemplateNotFoundException.class)
    public ResponseEntity<ShredReviewErrorResponse> handleTemplateNotFound(ShredTemplateNotFoundException e) {
        log.warn("Shred creation rejected: {}", e.getMessage());
        // 404 rather than 400 because the request named a template that could not be found. The
        // template id goes into details through String.valueOf, so if the getter returns a null
        // reference the client sees the text "null".
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(ShredReviewErrorResponse.from(ShredReviewErrorCode.SHRED_TEMPLATE_NOT_FOUND,
                        String.valueOf(e.getTemplateId())));
    }

    @ExceptionHandler(ExcelSourceRejectedException.class)
    public ResponseEntity<ShredReviewErrorResponse> handleExcelSourceRejected(ExcelSourceRejectedException e) {
        log.warn("Shred creation rejected: {}", e.getMessage());
        // The body is built by hand because the rejection already carries its own error code and
        // user-facing message. The details field holds the rejected document id instead of a
        // template id.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ShredReviewErrorResponse.builder()
                        .errorCode(e.getRejection().getCode())
                        .message(e.getRejection().getUserMessage())
                        .details(String.valueOf(e.getNextgenDocumentId()))
                        .build());
    }

    @ExceptionHandler(ShredExportFilterException.class)
    public ResponseEntity<ShredReviewErrorResponse> handleExportFilterInvalid(ShredExportFilterException e) {
        log.warn("Shred export rejected: {}", e.getMessage());
        // When the exception carries no individual errors, the client gets the generic
        // SHRED_EXPORT_FILTER_INVALID code. Otherwise invalidFilters passes the error list
        // through, so a request with two bad filters reports both of them.
        ShredReviewErrorResponse body = e.getErrors().isEmpty()
                ? ShredReviewErrorResponse.from(ShredReviewErrorCode.SHRED_EXPORT_FILTER_INVALID)
                : ShredReviewErrorResponse.invalidFilters(e.getErrors());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body);
    }

    @ExceptionHandler(ShredReviewValidationException.class)
    public ResponseEntity<ShredReviewErrorResponse> handleReviewInvalid(ShredReviewValidationException e) {
        log.warn("Shred review save rejected: {}", e.getMessage());
        // This uses the same fallback as the export filter handler. An empty error list gives
        // SHRED_REVIEW_INVALID, and a non-empty one is wrapped by invalidChanges.
        ShredReviewErrorResponse body = e.getErrors().isEmpty()
                ? ShredReviewErrorResponse.from(ShredReviewErrorCode.SHRED_REVIEW_INVALID)
                : ShredReviewErrorResponse.invalidChanges(e.getErrors());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body);
    }
}
