/*
 * Implements the HTTP endpoints common to every Kanban stage resource, parameterised by the stage
 * DTO type D and response type R. Each endpoint resolves the workspace id, and for writes the
 * username, from the request context, then delegates to the subclass's StagesService; import and
 * export also pass through the workbook reader or writer. Subclasses supply dependencies and names
 * through the abstract getters and expose edit under their own mapping by calling applyStagesEdit.
 * Exceptions propagate to the controller advice, which chooses the status.
 */
package com.calvitra.nextgen.kanbanstages.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.LockingException;
import com.calvitra.nextgen.exception.StagesException;
import com.calvitra.nextgen.kanbanstages.dto.BaseStagesResponse;
import com.calvitra.nextgen.kanbanstages.dto.StageDTO;
import com.calvitra.nextgen.kanbanstages.dto.StagesEditRequest;
import com.calvitra.nextgen.kanbanstages.exception.StagesExportException;
import com.calvitra.nextgen.kanbanstages.exception.StagesImportException;
import com.calvitra.nextgen.kanbanstages.export.StagesWorkbookWriter;
import com.calvitra.nextgen.kanbanstages.service.StagesService;
import com.calvitra.nextgen.kanbanstages.stagesimport.StagesImportResponse;
import com.calvitra.nextgen.kanbanstages.stagesimport.StagesWorkbookReader;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * Shared Kanban-stage endpoints: view, lock/unlock, Excel import/export and the
 * edit action body. Concrete controllers supply the route prefix, the service
 * and the export naming.
 */
public abstract class StagesController<D extends StageDTO, R extends BaseStagesResponse> {

    /**
     * The standard media type for .xlsx workbooks, set as the export response's Content-Type.
     */
    private static final String EXPORT_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    protected abstract ContextManagerService getContextManagerService();

    protected abstract StagesService<D, R> getService();

    protected abstract StagesWorkbookWriter getStagesWorkbookWriter();

    protected abstract StagesWorkbookReader getStagesWorkbookReader();

    protected abstract String getExportSheetName();

    protected abstract String getExportFileName();

    /** {@code GET /<resource>} — return the workspace's stage responses. */
    @GetMapping
    public ResponseEntity<R> getStages() {
        return ResponseEntity.ok(getService().getStages(currentWorkspaceId()));
    }

    /** {@code GET /<resource>/export} — write an xlsx snapshot of the stages with their questions. */
    @GetMapping("/export")
    public ResponseEntity<byte[]> exportStages() throws StagesExportException {
        // The service supplies the stages together with their questions; a StagesExportException
        // from writing is turned by the advice into a 500 with a fixed message.
        byte[] workbook = getStagesWorkbookWriter().write(getExportSheetName(),
                getService().getStagesWithQuestions(currentWorkspaceId()));
        // The built header makes the browser download the bytes, reading attachment;
        // filename="proposal-stages.xlsx" for the proposal controller.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(EXPORT_CONTENT_TYPE))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(getExportFileName()).build().toString())
                .body(workbook);
    }

    /**
     * {@code POST /<resource>/import} - read an uploaded .xlsx and return the import
     * the service plans for the current workspace.
     */
    @PostMapping("/import")
    public ResponseEntity<StagesImportResponse> importStages(@RequestPart("importedFile") MultipartFile importedFile)
            throws StagesImportException {
        // The workbook is read before planImport is called, so if reading throws
        // StagesImportException the service never runs and the advice returns a structured 400.
        return ResponseEntity.ok(new StagesImportResponse(getService().planImport(currentWorkspaceId(),
                getStagesWorkbookReader().read(importedFile))));
    }

    /**
     * Shared body for the edit routes: apply the gate mode and {@code stages} to the workspace,
     * tagging writes with the current username.
     */
    protected ResponseEntity<R> applyStagesEdit(StagesEditRequest<D> stagesEditRequest) throws StagesException {
        // Workspace and username come from the request context, not the body; gate mode and stages
        // are passed straight through, and a StagesException from the service becomes a 400.
        return ResponseEntity.ok(getService().updateStages(currentWorkspaceId(), currentUsername(),
                stagesEditRequest.getGateMode(), stagesEditRequest.getStages()));
    }

    /**
     * {@code POST /<resource>/lock} — lock the stages for the current user; an optional
     * {@code id} is passed on to the service. A {@link LockingException} is turned into 423 by
     * {@link com.calvitra.nextgen.kanbanstages.controller.advisor.KanbanStagesControllerAdvisor}.
     */
    @PostMapping("/lock")
    public ResponseEntity<Void> lockStages(@RequestParam(required = false) Integer id)
            throws LockingException, StagesException {
        return lockUnlock(id, true);
    }

    /** {@code POST /<resource>/unlock} — release the lock; an optional {@code id} is passed on to the service. */
    @PostMapping("/unlock")
    public ResponseEntity<Void> unlockStages(@RequestParam(required = false) Integer id)
            throws LockingException, StagesException {
        return lockUnlock(id, false);
    }

    /**
     * Lock and unlock share one service call told apart only by the flag; id is null when the
     * query parameter is absent and reaches the service as null.
     */
    private ResponseEntity<Void> lockUnlock(Integer id, boolean lock)
            throws LockingException, StagesException {
        getService().updateLock(currentWorkspaceId(), currentUsername(), id, lock);
        return ResponseEntity.ok().build();
    }

    /**
     * The context is fetched afresh on each call, so a write endpoint looks it up twice, once here
     * and once for the username.
     */
    private int currentWorkspaceId() {
        return getContextManagerService().getContext().getWorkspaceId();
    }

    private String currentUsername() {
        return getContextManagerService().getContext().getUsername();
    }

}
