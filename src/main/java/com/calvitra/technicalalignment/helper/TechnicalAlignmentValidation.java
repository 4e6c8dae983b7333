/*
 * Builds the error and success responses of the technical alignment endpoints. Each check returns
 * null when it passes and a ready ResponseEntity when it fails, so callers return a non-null
 * result as is. The user and workspace come from ContextManager's current Context. Analysis
 * ownership and entity locks are checked through the repository. CreateAnalysisRequest is
 * validated and changed in place. Runtime exceptions are mapped to status codes by their type and
 * message text, and validateAndExecute runs the workspace check before the wrapped operation.
 */
package com.calvitra.technicalalignment.helper;

import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.technicalalignment.dto.CreateAnalysisRequest;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentResponse;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Validation helper for Technical Alignment service.
 * Encapsulates workspace validation and request validation logic.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class TechnicalAlignmentValidation {
    
    /**
     * Used for the analysis lookup in the workspace check and for lock checks.
     */
    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    /**
     * Signals an archived opportunity by throwing EntityIsArchivedException.
     */
    private final OpportunityService opportunityService;

    // Security-related constants
    private static final int MAX_NAME_LENGTH = 1000;
    /**
     * Length limits are compared against the sanitized, trimmed text, so characters that
     * sanitizeInput removes do not count; MAX_NAME_LENGTH works the same way for the name.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 5000;
    /**
     * The count is checked before duplicates are removed, so 10001 copies of one id are still
     * rejected.
     */
    private static final int MAX_CONTRACT_IDS = 10000;
    /**
     * Matches, in any letter case, a tag that contains "script" anywhere between its angle
     * brackets, or a tag that contains "javascript:". It only decides whether sanitizeInput strips
     * text.
     */
    private static final Pattern XSS_PATTERN = Pattern.compile(
            "<[^>]*script[^>]*>|<[^>]*javascript:[^>]*>",
            Pattern.CASE_INSENSITIVE
    );
    
    /**
     * Get current username from context.
     */
    public String getCurrentUsername() {
        Context ctx = ContextManager.getContext();
        return ctx.getUsername();
    }
    
    /**
     * Get workspace ID from context.
     */
    public Integer getWorkspaceId() {
        return ContextManager.getContext().getWorkspaceId();
    }
    
    /**
     * Validate that an analysis belongs to the current workspace.
     * Returns an error response if validation fails, null otherwise.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> validateAnalysisWorkspace(Integer analysisId) {
        // Read outside the try, so a failure to read the context propagates instead of becoming
        // the 500 response below.
        Integer workspaceId = getWorkspaceId();
        
        try {
            Optional<TaAnalyses> analysis = analysisRepository.findById(analysisId);
            
            // An id with no row yields 404 with ANALYSIS_NOT_FOUND.
            if (analysis.isEmpty()) {
                log.warn("Analysis {} not found", analysisId);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(TechnicalAlignmentResponse.error(
                                TechnicalAlignmentErrorCode.ANALYSIS_NOT_FOUND, 
                                "Analysis not found"));
            }
            
            // The stored id is the receiver of equals. A null current workspace never matches,
            // which gives 403, while a null stored id throws inside the try and gives 500.
            if (analysis.get().getWorkspaceId().equals(workspaceId)) {
                // Callers must treat null as success and go on; any non-null value is the error to
                // return.
                return null; // Validation passed
            }
            
            log.warn("Analysis {} access denied for workspace {}", analysisId, workspaceId);
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(TechnicalAlignmentResponse.error(
                            TechnicalAlignmentErrorCode.WORKSPACE_MISMATCH, 
                            "Access denied to analysis in different workspace"));
                            
        } catch (Exception e) {
            // Any failure during lookup yields 500 with a generic message; the detail goes only to
            // the log.
            log.error("Error validating analysis workspace for {}: {}", analysisId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(TechnicalAlignmentResponse.error(
                            TechnicalAlignmentErrorCode.PROCESSING_ERROR, 
                            "Failed to validate analysis access"));
        }
    }
    
    /**
     * Check if an entity is locked by another analysis.
     */
    public boolean isEntityLocked(TaOwnerType ownerType, Integer ownerId, Integer workspaceId) {
        return analysisRepository.isEntityLocked(ownerType, ownerId, workspaceId);
    }
    
    /**
     * Create a conflict response for locked entities.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> createEntityLockedResponse() {
        // 409 CONFLICT with ENTITY_LOCKED, for callers that found isEntityLocked true.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(TechnicalAlignmentResponse.error(
                        TechnicalAlignmentErrorCode.ENTITY_LOCKED, 
                        "Entity is currently being processed by another analysis"));
    }

    /**
     * Block writes on archived opportunities.
     *
     * @return {@code null} when the opportunity is writable, otherwise a 409 CONFLICT with
     *         ENTITY_ARCHIVED code and the blocking reason.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> checkOpportunityNotArchived(Integer opportunityId, Integer workspaceId) {
        try {
            // Only EntityIsArchivedException is turned into a response; any other exception from
            // the service reaches the caller.
            opportunityService.assertOpportunityNotArchived(workspaceId, opportunityId);
            return null;
        } catch (EntityIsArchivedException e) {
            log.warn("Blocked write on archived opportunity {}: {}", opportunityId, e.getMessage());
            // The exception's message is returned to the client as the error text.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(TechnicalAlignmentResponse.error(
                            TechnicalAlignmentErrorCode.ENTITY_ARCHIVED,
                            e.getMessage()));
        }
    }

    /**
     * Create an analysis not found response.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> createAnalysisNotFoundResponse(Integer analysisId) {
        log.warn("Analysis {} not found", analysisId);
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(TechnicalAlignmentResponse.error(
                        TechnicalAlignmentErrorCode.ANALYSIS_NOT_FOUND, 
                        "Analysis not found"));
    }
    
    /**
     * Create a processing error response.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> createProcessingErrorResponse(String message) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(TechnicalAlignmentResponse.error(
                        TechnicalAlignmentErrorCode.PROCESSING_ERROR, 
                        message));
    }
    
    /**
     * Validate and sanitize a CreateAnalysisRequest for security.
     * Returns error response if invalid, null if valid.
     */
    public ResponseEntity<TechnicalAlignmentResponse<Object>> validateAndSanitizeRequest(CreateAnalysisRequest request) {
        // Checks run in a fixed order and the first failure returns. Name and description already
        // sanitized stay set on the request even when a later check fails.
        try {
            // Validate owner type
            if (request.getOwnerType() == null || request.getOwnerType().trim().isEmpty()) {
                return ResponseEntity.badRequest()
                        .body(TechnicalAlignmentResponse.error(
                                TechnicalAlignmentErrorCode.INVALID_REQUEST,
                                "Owner type cannot be null or empty"));
            }
            
            // The literal is upper-cased without trimming, so a value with surrounding spaces
            // passes the empty check but fails here. A null lookup result counts as an unknown
            // type.
            if (TaOwnerType.lookupLiteral(request.getOwnerType().toUpperCase()) == null) {
                return ResponseEntity.badRequest()
                        .body(TechnicalAlignmentResponse.error(
                                TechnicalAlignmentErrorCode.INVALID_REQUEST,
                                "Invalid owner type: " + request.getOwnerType()));
            }
            
            // Validate owner ID
            if (request.getOwnerId() == null || request.getOwnerId() <= 0) {
                // Zero and negative ids are rejected, as is a missing one.
                return ResponseEntity.badRequest()
                        .body(TechnicalAlignmentResponse.error(
                                TechnicalAlignmentErrorCode.INVALID_REQUEST,
                                "Invalid owner ID"));
            }
            
            // Sanitize and validate name
            if (request.getName() != null) {
                // sanitizeInput trims, so a name made only of spaces becomes an empty string and
                // is accepted.
                String sanitizedName = sanitizeInput(request.getName());
                if (sanitizedName != null && sanitizedName.length() > MAX_NAME_LENGTH) {
                    return ResponseEntity.badRequest()
                            .body(TechnicalAlignmentResponse.error(
                                    TechnicalAlignmentErrorCode.VALIDATION_ERROR,
                                    "Analysis name exceeds maximum length of " + MAX_NAME_LENGTH));
                }
                // The request is changed in place, so callers go on with the cleaned value.
                request.setName(sanitizedName);
            }
            
            // Sanitize and validate description
            if (request.getDescription() != null) {
                String sanitizedDesc = sanitizeInput(request.getDescription());
                if (sanitizedDesc != null && sanitizedDesc.length() > MAX_DESCRIPTION_LENGTH) {
                    return ResponseEntity.badRequest()
                            .body(TechnicalAlignmentResponse.error(
                                    TechnicalAlignmentErrorCode.VALIDATION_ERROR,
                                    "Description exceeds maximum length of " + MAX_DESCRIPTION_LENGTH));
                }
                request.setDescription(sanitizedDesc);
            }
            
            // Validate and dedupe contract IDs
            if (request.getContractIds() != null) {
                // Only the count is checked here; the individual id values are not validated.
                if (request.getContractIds().length > MAX_CONTRACT_IDS) {
                    return ResponseEntity.badRequest()
                            .body(TechnicalAlignmentResponse.error(
                                    TechnicalAlignmentErrorCode.VALIDATION_ERROR,
                                    "Too many contract IDs (max " + MAX_CONTRACT_IDS + ")"));
                }
                // Remove duplicates
                request.setContractIds(removeDuplicates(request.getContractIds()));
            }
            
            // Null again means the request passed and may have been changed.
            return null; // Validation passed
            
        } catch (Exception e) {
            // Any unexpected exception, such as one from a getter, yields 500 with a generic
            // message.
            log.error("Error validating request: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(TechnicalAlignmentResponse.error(
                            TechnicalAlignmentErrorCode.PROCESSING_ERROR,
                            "Request validation failed"));
        }
    }
    
    /**
     * Sanitize input string by removing potentially dangerous content.
     */
    private String sanitizeInput(String input) {
        if (input == null) {
            return null;
        }
        
        String sanitized = input.replaceAll("", "");
        
        // Check for XSS patterns
        if (XSS_PATTERN.matcher(sanitized).find()) {
            // Runs only when the pattern matches, and then strips every angle bracket and the two
            // literal words from the whole string: "<script>x" becomes "x". Text such as "a < b"
            // never matches and keeps its bracket.
            sanitized = sanitized.replace("<", "")
                                .replace(">", "")
                                .replace("script", "")
                                .replace("javascript:", "");
        }
        
        // Trim whitespace
        sanitized = sanitized.trim();
        
        // Returns the trimmed text, which may be empty.
        return sanitized;
    }
    
    /**
     * Remove duplicate IDs from array.
     */
    private Integer[] removeDuplicates(Integer[] ids) {
        // Null and empty arrays are returned as given.
        if (ids == null || ids.length == 0) {
            return ids;
        }
        
        // A HashSet drops the original order, so the result follows the set's iteration order;
        // duplicate nulls collapse into one.
        Set<Integer> uniqueIds = new HashSet<>(Arrays.asList(ids));
        return uniqueIds.toArray(new Integer[0]);
    }
    
    /**
     * Handle common runtime exceptions with appropriate responses.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> handleRuntimeException(
            RuntimeException e, 
            String context, 
            Object... contextParams) {
        
        String message = e.getMessage();
        // context is a format string filled with contextParams. A mismatch throws from here,
        // before any response is built.
        String formattedContext = String.format(context, contextParams);
        
        // The type is checked first, so an archived exception yields 409 whatever its message
        // says.
        if (e instanceof EntityIsArchivedException) {
            log.warn("Blocked write on archived entity during {}: {}", formattedContext, message);
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(TechnicalAlignmentResponse.error(
                            TechnicalAlignmentErrorCode.ENTITY_ARCHIVED,
                            message));
        }
        // A null message skips the text checks and falls through to the generic 500.
        if (message != null) {
            // The substring checks are case-sensitive and run in order, so a message containing
            // both "in progress" and "timed out" yields 409.
            if (message.contains("in progress")) {
                log.warn("Entity locked during {}: {}", formattedContext, message);
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(TechnicalAlignmentResponse.error(
                                TechnicalAlignmentErrorCode.ENTITY_LOCKED, 
                                message));
            }
            if (message.contains("No previous analysis") || message.contains("No data found")) {
                log.warn("Analysis not found during {}: {}", formattedContext, message);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(TechnicalAlignmentResponse.error(
                                TechnicalAlignmentErrorCode.ANALYSIS_NOT_FOUND, 
                                message));
            }
            // A timeout still maps to 500, only with a different message.
            if (message.contains("timed out")) {
                log.warn("Operation timed out during {}: {}", formattedContext, message);
                return createProcessingErrorResponse("Operation timed out: " + message);
            }
        }
        
        log.error("Error during {}: {}", formattedContext, message, e);
        // The message text is built with the formatted context, e.g. "Failed to execute operation
        // for analysis 7: ...".
        return createProcessingErrorResponse("Failed to " + formattedContext + ": " + message);
    }
    
    /**
     * Build response with optional empty field check.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> buildResponseOrEmpty(
            T data,
            Predicate<T> isEmptyCheck,
            String successMessage,
            String emptyMessage) {
        
        // Null data short-circuits, so the predicate never sees null; an empty result is still
        // 200, with a no-data body.
        if (data == null || isEmptyCheck.test(data)) {
            return ResponseEntity.ok(TechnicalAlignmentResponse.noData(emptyMessage));
        }
        
        return ResponseEntity.ok(TechnicalAlignmentResponse.success(data, successMessage));
    }
    
    /**
     * Execute with workspace validation wrapper.
     */
    public <T> ResponseEntity<TechnicalAlignmentResponse<T>> validateAndExecute(
            Integer analysisId,
            Supplier<ResponseEntity<TechnicalAlignmentResponse<T>>> operation) {
        
        // First validate workspace access
        ResponseEntity<TechnicalAlignmentResponse<T>> validation = validateAnalysisWorkspace(analysisId);
        // A failed workspace check is returned and the operation is never run.
        if (validation != null) {
            return validation;
        }
        
        // If validation passes, execute the operation
        try {
            return operation.get();
        } catch (RuntimeException e) {
            // Runtime exceptions from the operation are mapped by handleRuntimeException with the
            // analysis id in the context.
            return handleRuntimeException(e, "execute operation for analysis %d", analysisId);
        } catch (Exception e) {
            log.error("Unexpected error executing operation for analysis {}: {}", analysisId, e.getMessage(), e);
            return createProcessingErrorResponse("Failed to execute operation: " + e.getMessage());
        }
    }
}
