/*
 * Maps exceptions escaping controllers in the two named packages to HTTP responses, with one
 * handler method per exception type. Each handler picks a status and a body. The body is either
 * the exception's own message as plain text, an error object the exception already carries, one
 * built from an error code, or a fixed text that replaces the message. Several handlers log before
 * responding, and where the body replaces the message the log is the only place it appears. When a
 * thrown exception matches more than one handler here, Spring uses the one declared for the
 * nearest type in its hierarchy, not the first in the file.
 */
package com.calvitra.nextgen.controller.advisor;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.calvitra.archivestatus.dto.ArchiveStatusErrorResponse;
import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.findatender.exception.FindATenderUnavailableException;
import com.calvitra.nextgen.dto.DocumentConflictErrorResponse;
import com.calvitra.nextgen.dto.LockedErrorResponse;
import com.calvitra.nextgen.dto.OpportunityFieldErrorResponse;
import com.calvitra.nextgen.dto.ReportNameErrorResponse;
import com.calvitra.nextgen.dto.ScoringErrorResponse;
import com.calvitra.nextgen.exception.AcronymReportChangedException;
import com.calvitra.nextgen.exception.AcronymReportViewChangedException;
import com.calvitra.nextgen.exception.AnnotatedDocNotSupportedException;
import com.calvitra.nextgen.exception.ContractAlreadyArchivedException;
import com.calvitra.nextgen.exception.ContractNotArchivedException;
import com.calvitra.nextgen.exception.DocumentConflictException;
import com.calvitra.nextgen.exception.DocumentException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.DocumentStreamingException;
import com.calvitra.nextgen.exception.DuplicateFilterNameException;
import com.calvitra.nextgen.exception.DuplicateOpportunityTitleException;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.InvalidOpportunityFieldException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityFieldErrorCode;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.OrganisationValidationException;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalAlreadyExistsException;
import com.calvitra.nextgen.exception.ProposalNotArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.exception.ProposalTitleNotEditableException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.ScoringEntityNotFoundException;
import com.calvitra.nextgen.exception.ScoringErrorCode;
import com.calvitra.nextgen.exception.ScoringNotAvailableException;
import com.calvitra.nextgen.exception.TechnicalAlignmentParsingException;
import com.calvitra.nextgen.kanban.dto.GateErrorResponse;
import com.calvitra.nextgen.kanban.exception.GateConfigConflictException;
import com.calvitra.nextgen.kanban.exception.GateValidationException;
import com.calvitra.response.ErrorResponse;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.http.InvalidParameterException;
import org.apache.tomcat.util.http.fileupload.impl.FileSizeLimitExceededException;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Order 1 makes Spring consult advice with a lower order value first, such as the search export
 * advice at order 0, for a controller both cover. basePackages also takes in subpackages of the
 * two listed packages.
 */
@Slf4j
@Order(1)
@ControllerAdvice(basePackages = {"com.calvitra.nextgen.controller", "com.calvitra.nextgen.kanban.controller"})
public class NextgenControllerAdvisor {

  // Sent as the 404 body for scoring lookups instead of the exception's message, so every such
  // response carries the same text. The real message goes only to the warn log.
  private static final String SCORING_ENTITY_NOT_FOUND_MESSAGE =
      "The item you are viewing could not be found. It may have been deleted.";

  @ExceptionHandler(ProposalAlreadyExistsException.class)
  public ResponseEntity<String> handleProposalAlreadyExists(ProposalAlreadyExistsException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(DuplicateOpportunityTitleException.class)
  public ResponseEntity<String> handleDuplicateOpportunityTitle(DuplicateOpportunityTitleException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(DuplicateFilterNameException.class)
  public ResponseEntity<String> handleDuplicateFilterName(DuplicateFilterNameException e) {
    log.info("Saved search not created: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  // The parameter is typed as the general Exception, which Spring accepts because
  // ProposalNotFoundException is assignable to it. The answer is 204, not the 404 the other
  // not-found handlers here use, so callers of these controllers must read 204 as a missing
  // proposal.
  @ExceptionHandler(ProposalNotFoundException.class)
  public ResponseEntity<String> handleNotFoundExceptions(Exception e) {
    return ResponseEntity.status(HttpStatus.NO_CONTENT).body(e.getMessage());
  }

  // An unavailable external tender service is reported as 404 with the exception message, the same
  // status as a missing opportunity, so the status alone does not tell the two apart.
  @ExceptionHandler(FindATenderUnavailableException.class)
  public ResponseEntity<String> handleFindATenderUnavailable(FindATenderUnavailableException e) {
    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
  }

  @ExceptionHandler(OpportunityNotFoundException.class)
  public ResponseEntity<String> handleOpportunityNotFoundException(OpportunityNotFoundException e) {
    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
  }

  // The archive state handlers below for opportunities, proposals and contracts all answer 409
  // with the plain message, whether the entity is already archived or not yet archived. Only the
  // text differs.
  @ExceptionHandler(OpportunityAlreadyArchivedException.class)
  public ResponseEntity<String> handleOpportunityAlreadyArchived(OpportunityAlreadyArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(OpportunityNotArchivedException.class)
  public ResponseEntity<String> handleOpportunityNotArchived(OpportunityNotArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(ProposalAlreadyArchivedException.class)
  public ResponseEntity<String> handleProposalAlreadyArchived(ProposalAlreadyArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(ProposalNotArchivedException.class)
  public ResponseEntity<String> handleProposalNotArchived(ProposalNotArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(ContractAlreadyArchivedException.class)
  public ResponseEntity<String> handleContractAlreadyArchived(ContractAlreadyArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(ContractNotArchivedException.class)
  public ResponseEntity<String> handleContractNotArchived(ContractNotArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(EntityIsArchivedException.class)
  public ResponseEntity<String> handleEntityIsArchived(EntityIsArchivedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  // A save already running is a 409 conflict, while a save that could not be started (next
  // handler) is a 503 and is logged with its stack trace.
  @ExceptionHandler(ProfileSaveInProgressException.class)
  public ResponseEntity<String> handleProfileSaveInProgress(ProfileSaveInProgressException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(ProfileSaveUnavailableException.class)
  public ResponseEntity<String> handleProfileSaveUnavailable(ProfileSaveUnavailableException e) {
    // Passing the exception as the last argument with no placeholder makes SLF4J log its stack
    // trace as well.
    log.warn("Business alignment profile save could not be started", e);
    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
  }

  @ExceptionHandler(ProposalTitleNotEditableException.class)
  public ResponseEntity<String> handleProposalTitleNotEditable(ProposalTitleNotEditableException e) {
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
  }

  @ExceptionHandler(AcronymReportViewChangedException.class)
  public ResponseEntity<String> handleAcronymReportViewChanged(AcronymReportViewChangedException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  // Both locked handlers answer 423. This one sends plain text, while the archive lock below sends
  // a LockedErrorResponse that also lists the locked items taken from the exception.
  @ExceptionHandler(LockedException.class)
  public ResponseEntity<String> handleLockedException(LockedException e) {
    return ResponseEntity.status(HttpStatus.LOCKED).body(e.getMessage());
  }

  @ExceptionHandler(EntityArchiveLockedException.class)
  public ResponseEntity<LockedErrorResponse> handleEntityArchiveLockedException(EntityArchiveLockedException e) {
    return ResponseEntity.status(HttpStatus.LOCKED)
            .body(new LockedErrorResponse(e.getMessage(), e.getLockedItems()));
  }

  @ExceptionHandler(DocumentStreamingException.class)
  public ResponseEntity<String> handleDocumentStreamingException(DocumentStreamingException e) {
    // Only the message is logged, not the stack trace, and the same message becomes the 500 body.
    log.error("Document streaming error: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
  }

  @ExceptionHandler(DocumentNotFoundException.class)
  public ResponseEntity<String> handleDocumentNotFoundException(DocumentNotFoundException e) {
    log.error("Document not found: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
  }

  @ExceptionHandler(DocumentConflictException.class)
  public ResponseEntity<DocumentConflictErrorResponse> handleDocumentConflict(DocumentConflictException e) {
    // The exception carries a ready-made response. Its code and details are read for the log, and
    // the same object is sent unchanged as the 409 body.
    log.info("Document conflict: {} - {}, details={}",
        e.getErrorResponse().getErrorCode(),
        e.getMessage(),
        e.getErrorResponse().getDetails());
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getErrorResponse());
  }

  @ExceptionHandler(ScoringNotAvailableException.class)
  public ResponseEntity<ScoringErrorResponse> handleScoringNotAvailable(ScoringNotAvailableException e) {
    log.info("Scoring not available: {}", e.getMessage());
    // The body comes from a fixed error code rather than from the exception, so every such
    // response is identical. The message is only logged.
    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
        .body(ScoringErrorResponse.from(ScoringErrorCode.SCORING_NOT_AVAILABLE));
  }

  @ExceptionHandler(ScoringEntityNotFoundException.class)
  public ResponseEntity<String> handleScoringEntityNotFound(ScoringEntityNotFoundException e) {
    log.warn("Scoring entity not found: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(SCORING_ENTITY_NOT_FOUND_MESSAGE);
  }

  @ExceptionHandler(AcronymReportChangedException.class)
  public ResponseEntity<String> handleAcronymReportChangedException(AcronymReportChangedException e) {
    log.warn("Acronym report changed: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
  }

  @ExceptionHandler(ReportNotFoundException.class)
  public ResponseEntity<String> handleReportNotFoundException(ReportNotFoundException e) {
    log.error("Report not found: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
  }

  // Spring picks the handler for the nearest type, so only DocumentException types without a
  // closer handler in this class reach this one. Such errors answer 400 and are logged at error.
  @ExceptionHandler(DocumentException.class)
  public ResponseEntity<String> handleDocumentException(DocumentException e) {
    log.error("Document error: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
  }

  @ExceptionHandler(AnnotatedDocNotSupportedException.class)
  public ResponseEntity<String> handleAnnotatedDocNotSupported(AnnotatedDocNotSupportedException e) {
    log.warn("Annotated document not supported: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(e.getMessage());
  }

  @ExceptionHandler(GeneralAnnotatedDocException.class)
  public ResponseEntity<String> handleGeneralAnnotatedDoc(GeneralAnnotatedDocException e) {
    log.error("Annotated document generation failed: {}", e.getMessage());
    // The client gets a fixed text instead of the exception message, which appears only in the
    // error log.
    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
        .body("Failed to generate the annotated document.");
  }

  // Unlike most handlers here, this one does not log, and the message is sent as the 500 body.
  @ExceptionHandler(TechnicalAlignmentParsingException.class)
  public ResponseEntity<String> handleTechnicalAlignmentParsingException(TechnicalAlignmentParsingException e) {
    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
  }

  // As with DocumentException, only ReportException types without a closer handler in this class
  // reach here, and they answer 400.
  @ExceptionHandler(ReportException.class)
  public ResponseEntity<String> handleReportException(ReportException e) {
    log.error("Report error: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
  }

  @ExceptionHandler(ReportNameValidationException.class)
  public ResponseEntity<ReportNameErrorResponse> handleReportNameValidationException(
      ReportNameValidationException e) {
    // getErrorCode() is dereferenced both here and for the body, so the exception must carry a
    // code. The body is built from the code alone and leaves the message out.
    log.info("Report name validation failed: {} - {}", e.getErrorCode().getCode(), e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(ReportNameErrorResponse.from(e.getErrorCode()));
  }

  @ExceptionHandler(InvalidOpportunityFieldException.class)
  public ResponseEntity<OpportunityFieldErrorResponse> handleInvalidOpportunityField(InvalidOpportunityFieldException e) {
    // The body carries the error code together with the rejected field name taken from the
    // exception.
    log.warn("Opportunity field validation failed: {} on {}", e.getErrorCode().getCode(), e.getField());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(OpportunityFieldErrorResponse.of(e.getErrorCode(), e.getField()));
  }

  // Any unreadable request body from the covered controllers lands here, not only opportunity
  // requests, and it always gets an OpportunityFieldErrorResponse. Example:
  // {"estimatedValue":"abc"} fails on a path ending in estimatedValue, which gives
  // INVALID_ESTIMATED_VALUE with that field. A body that is not valid JSON has no
  // JsonMappingException cause, so field is null and the code is MALFORMED_REQUEST.
  @ExceptionHandler(HttpMessageNotReadableException.class)
  public ResponseEntity<OpportunityFieldErrorResponse> handleUnreadableBody(HttpMessageNotReadableException e) {
    String field = offendingField(e);
    // Only the last named field is compared, so an estimatedValue nested inside another object or
    // list also gets INVALID_ESTIMATED_VALUE. Putting the constant first keeps a null field from
    // throwing.
    OpportunityFieldErrorCode code = "estimatedValue".equals(field)
        ? OpportunityFieldErrorCode.INVALID_ESTIMATED_VALUE
        : OpportunityFieldErrorCode.MALFORMED_REQUEST;
    log.warn("Unreadable request body on field {}: {}", field, e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(OpportunityFieldErrorResponse.of(code, field));
  }

  @ExceptionHandler(OrganisationValidationException.class)
  public ResponseEntity<String> handleOrganisationValidationException(OrganisationValidationException e) {
    log.error("Organisation validation error: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
  }

  @ExceptionHandler(GateValidationException.class)
  public ResponseEntity<GateErrorResponse> handleGateValidation(GateValidationException e) {
    // Like the document conflict handler, both gate handlers send the response object built into
    // the exception unchanged. They differ only in status: 400 for validation and 409 for a config
    // conflict.
    log.warn("Gate validation failed: {} - {}", e.getErrorResponse().getErrorCode(), e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getErrorResponse());
  }

  @ExceptionHandler(GateConfigConflictException.class)
  public ResponseEntity<GateErrorResponse> handleGateConflict(GateConfigConflictException e) {
    log.warn("Gate config conflict: {} - {}", e.getErrorResponse().getErrorCode(), e.getMessage());
    return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getErrorResponse());
  }

  @ExceptionHandler(ArchiveStatusValidationException.class)
  public ResponseEntity<ArchiveStatusErrorResponse> handleArchiveStatusValidationException(
      ArchiveStatusValidationException e) {
    // Both archive status handlers build the body from the error code plus the exception message,
    // so, unlike the report name handler, the message reaches the client.
    log.warn("Archive status validation failed: {} - {}", e.getErrorCode().getCode(), e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(ArchiveStatusErrorResponse.from(e.getErrorCode(), e.getMessage()));
  }

  @ExceptionHandler(ArchiveStatusNotFoundException.class)
  public ResponseEntity<ArchiveStatusErrorResponse> handleArchiveStatusNotFoundException(
      ArchiveStatusNotFoundException e) {
    log.warn("Archive status not found: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(ArchiveStatusErrorResponse.from(e.getErrorCode(), e.getMessage()));
  }

  // Tomcat's InvalidParameterException is caught alongside the two size errors because it may
  // carry one of them as its cause. Example: an InvalidParameterException caused by
  // FileSizeLimitExceededException answers 413 with "File too large", while one with no cause or
  // another cause answers 400 with its own message. Either size exception thrown directly always
  // answers 413.
  @ExceptionHandler({MaxUploadSizeExceededException.class, FileSizeLimitExceededException.class, InvalidParameterException.class})
  public ResponseEntity<ErrorResponse> handleMaxSize(Exception e) {
    // Every case, including the 400 branch, is logged at error with its stack trace before the
    // status is chosen.
    log.error(e.getMessage(), e);
    // Only the direct cause is checked, so a size exception wrapped deeper still gives 400.
    if (e instanceof InvalidParameterException &&
        !(e.getCause() instanceof FileSizeLimitExceededException) &&
        !(e.getCause() instanceof MaxUploadSizeExceededException)) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST)
          .body(new ErrorResponse(null, e.getMessage()));
    }
    return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE)
        .body(new ErrorResponse(null, "File too large"));
  }

  // The last named field in the JSON path of a deserialisation failure, or null if there is none.
  private static String offendingField(HttpMessageNotReadableException e) {
    // A null cause, or a cause of another type, fails the pattern match, so failures without a
    // JSON mapping path return null.
    if (e.getCause() instanceof JsonMappingException mappingException) {
      // Array index entries in the path have no field name and are filtered out, and reduce keeps
      // only the last remaining name. Example: the path items, [2], estimatedValue gives
      // estimatedValue, and the path items, [2] gives items.
      return mappingException.getPath().stream()
          .map(JsonMappingException.Reference::getFieldName)
          .filter(Objects::nonNull)
          .reduce((first, last) -> last)
          .orElse(null);
    }
    return null;
  }
}
