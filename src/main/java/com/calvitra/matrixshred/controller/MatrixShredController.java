/*
 * Exposes the HTTP API for matrix shreds that belong to one entity, which every path addresses by
 * entity type and id. Handlers only choose a status: each passes the path values and body to one
 * of seven services and wraps the result, with 202 for create, export and retry, 200 for reads,
 * and 204 for rename and delete. Exceptions from the services or from Spring's argument binding
 * propagate to MatrixShredControllerAdvisor, which turns them into JSON error bodies. Live
 * progress is keyed by a run id: snapshot returns the current state, and connect opens a
 * server-sent event stream that a client may reopen with Last-Event-ID.
 */
package com.calvitra.matrixshred.controller;

import com.calvitra.matrixshred.dto.CreateMatrixShredRequest;
import com.calvitra.matrixshred.dto.CreateMatrixShredResponse;
import com.calvitra.matrixshred.dto.MatrixShredExportRequest;
import com.calvitra.matrixshred.dto.MatrixShredHitsRequest;
import com.calvitra.matrixshred.dto.MatrixShredHitsResponse;
import com.calvitra.matrixshred.dto.MatrixShredListRowResponse;
import com.calvitra.matrixshred.dto.MatrixShredProgressResponse;
import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.dto.MatrixShredRowIndexRequest;
import com.calvitra.matrixshred.dto.MatrixShredRowIndexResponse;
import com.calvitra.matrixshred.dto.MatrixShredRunSnapshotResponse;
import com.calvitra.matrixshred.dto.RenameMatrixShredRequest;
import com.calvitra.matrixshred.dto.RetryMatrixShredResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.service.MatrixShredCreateService;
import com.calvitra.matrixshred.service.MatrixShredExportService;
import com.calvitra.matrixshred.service.MatrixShredHitsService;
import com.calvitra.matrixshred.service.MatrixShredManageService;
import com.calvitra.matrixshred.service.MatrixShredProgressService;
import com.calvitra.matrixshred.service.MatrixShredResultService;
import com.calvitra.matrixshred.service.MatrixShredRetryService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The entityType segment is bound through MatrixShredEntityTypeConverter, and entityId must parse
 * as an int. An unknown type maps to ENTITY_NOT_FOUND, while a non-numeric id such as "abc" maps
 * to REQUEST_INVALID, because the advisor branches on the variable name.
 */
@RestController
@RequestMapping("/api/matrix-shreds/{entityType}/{entityId}")
@AllArgsConstructor
public class MatrixShredController {

    /**
     * Lombok's all-args constructor is the only constructor, so Spring injects all seven services
     * through it in field order.
     */
    private final MatrixShredCreateService createService;
    private final MatrixShredProgressService progressService;
    private final MatrixShredRetryService retryService;
    private final MatrixShredManageService manageService;
    private final MatrixShredResultService resultService;
    private final MatrixShredHitsService hitsService;
    private final MatrixShredExportService exportService;

    /**
     * The body is required, so a missing or malformed body never reaches the service and becomes
     * REQUEST_INVALID or ORIENTATION_INVALID in the advisor. A SQLException propagates to the
     * catch-all handler as UNEXPECTED_ERROR.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<CreateMatrixShredResponse> create(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @RequestBody CreateMatrixShredRequest request) throws MatrixShredException, SQLException {

        return ResponseEntity.accepted().body(createService.create(entityType, entityId, request));
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<MatrixShredListRowResponse>> list(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId) throws MatrixShredException {

        return ResponseEntity.ok(manageService.list(entityType, entityId));
    }

    @GetMapping(value = "/{matrixShredId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<MatrixShredResultResponse> result(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId) throws MatrixShredException {

        return ResponseEntity.ok(resultService.get(entityType, entityId, matrixShredId));
    }

    /**
     * The body is optional, so a POST with no body passes a null request to the service. Position
     * selects the document within the shred named by matrixShredId.
     */
    @PostMapping(
            value = "/{matrixShredId}/documents/{position}/hits",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<MatrixShredHitsResponse> hits(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @PathVariable int position,
            @RequestBody(required = false) MatrixShredHitsRequest request) throws MatrixShredException {

        return ResponseEntity.ok(hitsService.hits(entityType, entityId, matrixShredId, position, request));
    }

    /**
     * Takes the same path values as hits and also accepts a null request when the body is absent.
     */
    @PostMapping(
            value = "/{matrixShredId}/documents/{position}/hits/row-index",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<MatrixShredRowIndexResponse> rowIndex(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @PathVariable int position,
            @RequestBody(required = false) MatrixShredRowIndexRequest request) throws MatrixShredException {

        return ResponseEntity.ok(hitsService.rowIndex(entityType, entityId, matrixShredId, position, request));
    }

    /**
     * Returns nothing, because the service writes the status, headers and bytes straight to the
     * servlet response. An IOException raised mid-write goes to the advisor's catch-all.
     */
    @GetMapping("/{matrixShredId}/documents/{position}/stream")
    public void streamDocument(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @PathVariable int position,
            HttpServletRequest request,
            HttpServletResponse response) throws MatrixShredException, IOException {

        hitsService.stream(entityType, entityId, matrixShredId, position, request, response);
    }

    @PostMapping(value = "/{matrixShredId}/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<JobStoreStatus> export(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @RequestBody(required = false) MatrixShredExportRequest request,
            HttpServletRequest httpRequest) throws MatrixShredException {

        // The job store is read from a servlet-context attribute rather than injected. If the
        // attribute is unset, null is passed to the service, and an object of another type fails
        // the cast with UNEXPECTED_ERROR.
        var jobStore = (AsyncJobStore) httpRequest.getServletContext().getAttribute("asyncJobStore");

        // Answers 202 with the job status, which tracks an export job held in the job store rather
        // than the finished file.
        return ResponseEntity.accepted().body(
                exportService.export(jobStore, entityType, entityId, matrixShredId, request));
    }

    @PutMapping(value = "/{matrixShredId}/name", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> rename(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @RequestBody RenameMatrixShredRequest request) throws MatrixShredException {

        // Only the name accessor of the body is used, and the service receives it unchanged.
        manageService.rename(entityType, entityId, matrixShredId, request.name());

        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/{matrixShredId}")
    public ResponseEntity<Void> delete(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId) throws MatrixShredException {

        manageService.delete(entityType, entityId, matrixShredId);

        return ResponseEntity.noContent().build();
    }

    @GetMapping(value = "/{matrixShredId}/progress", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<MatrixShredProgressResponse> progress(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId) throws MatrixShredException {

        return ResponseEntity.ok(progressService.progress(entityType, entityId, matrixShredId));
    }

    /**
     * runId must be a UUID; a malformed value fails binding under the name runId and so maps to
     * REQUEST_INVALID, not ENTITY_NOT_FOUND.
     */
    @GetMapping(value = "/{matrixShredId}/stream/snapshot", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<MatrixShredRunSnapshotResponse> snapshot(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @RequestParam UUID runId) throws MatrixShredException {

        return ResponseEntity.ok(progressService.snapshot(entityType, entityId, matrixShredId, runId));
    }

    /**
     * The header is passed as a raw string and is null on a first connection. Cursor, history,
     * capacity and access failures thrown while connecting map to the STREAM_* codes in the
     * advisor.
     */
    @GetMapping(value = "/{matrixShredId}/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter connect(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId,
            @RequestParam UUID runId,
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId) throws MatrixShredException {

        return progressService.connect(entityType, entityId, matrixShredId, runId, lastEventId);
    }

    @PostMapping(value = "/{matrixShredId}/retry", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<RetryMatrixShredResponse> retry(
            @PathVariable MatrixShredEntityType entityType,
            @PathVariable int entityId,
            @PathVariable int matrixShredId) throws MatrixShredException {

        retryService.retry(entityType, entityId, matrixShredId);
        // The response is built here, not by the service. It always reports PENDING, and is sent
        // only if retry returned without throwing.
        return ResponseEntity.accepted().body(new RetryMatrixShredResponse(matrixShredId, MatrixShredStatus.PENDING));
    }
}
