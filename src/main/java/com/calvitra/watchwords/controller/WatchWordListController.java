/*
 * Exposes REST endpoints under /watchwords that list, read, create, update, lock, unlock and
 * delete watchword lists, mark one as the workspace default, and import or export a list as CSV.
 * Every handler except the language lookup first reads the workspace id and username from
 * ContextManagerService and passes them to the service call, so neither value ever comes from the
 * path, query or body. List operations go to WatchWordListService and CSV traffic goes to
 * WatchWordListCsvService. The controller holds no state beyond these injected collaborators, and
 * the checked exceptions it declares are turned into HTTP statuses by the controller advice in
 * this package.
 */
package com.calvitra.watchwords.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.exception.LockingException;
import com.calvitra.watchwords.dto.CreateWatchWordListRequest;
import com.calvitra.watchwords.dto.LanguageResponse;
import com.calvitra.watchwords.dto.UpdateWatchWordListRequest;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.service.WatchWordListCsvService;
import com.calvitra.watchwords.service.WatchWordListService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(path = "/watchwords")
@RequiredArgsConstructor
public class WatchWordListController {

    /**
     * Final fields are filled through the Lombok-generated constructor, which Spring uses for
     * injection.
     */
    private final WatchWordListService watchWordListService;
    private final WatchWordListCsvService watchWordListCsvService;
    private final ContextManagerService contextManagerService;

    @GetMapping("/languages")
    public ResponseEntity<List<LanguageResponse>> getLanguages() {
        // Languages are returned without reading the request context, so the result does not
        // depend on workspace or user.
        return ResponseEntity.ok(watchWordListService.getLanguages());
    }

    @GetMapping(path = "/list")
    public ResponseEntity<List<WatchWordListResponse>> getWatchWordLists() {
        // The workspace id and username always come from the current request context and never
        // from the path or body, so each call is tied to the caller's context.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(watchWordListService.getWatchWordLists(workspaceId, username));
    }

    @GetMapping("/{id}")
    public ResponseEntity<WatchWordListResponse> getWatchWordList(@PathVariable UUID id) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(watchWordListService.getWatchWordList(workspaceId, username, id));
    }

    @PostMapping
    public ResponseEntity<WatchWordListResponse> createWatchWordList(@RequestBody @Valid CreateWatchWordListRequest request) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // Returns 201 Created with the stored list as the body, unlike update, which returns 200.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(watchWordListService.createWatchWordList(workspaceId, username, request));
    }

    @PutMapping("/{id}")
    public ResponseEntity<WatchWordListResponse> updateWatchWordList(
            @PathVariable UUID id,
            @RequestBody @Valid UpdateWatchWordListRequest request) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(watchWordListService.updateWatchWordList(workspaceId, username, id, request));
    }

    @PostMapping("/lock/{id}")
    public ResponseEntity<Void> lockWatchWordList(@PathVariable UUID id) throws LockingException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        watchWordListService.lockWatchWordList(workspaceId, username, id);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/unlock/{id}")
    public ResponseEntity<Void> unlockWatchWordList(@PathVariable UUID id) throws LockingException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        watchWordListService.unlockWatchWordList(workspaceId, username, id);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteWatchWordList(
            @PathVariable UUID id,
            @RequestParam(required = false) UUID replacementId) throws LockingException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        watchWordListService.deleteWatchWordList(workspaceId, username, id, replacementId);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/{id}/default")
    public ResponseEntity<WatchWordListResponse> setDefaultWatchWordList(@PathVariable UUID id) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // The response is the list the service returns after it has been made the workspace
        // default.
        return ResponseEntity.ok(watchWordListService.setDefaultWatchWordList(workspaceId, username, id));
    }

    @PostMapping("/import/csv")
    public ResponseEntity<WatchWordListResponse> importCsv(
            @RequestPart("importedFile") MultipartFile file,
            @RequestParam("listName") String listName) throws IOException, CSVReportException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(watchWordListCsvService.importCsv(file, listName, workspaceId, username));
    }

    @GetMapping("/{id}/export/csv")
    public ResponseEntity<Void> exportCsv(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable UUID id) throws IOException, CSVReportException, LockingException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // The service receives the raw servlet request and response so it can write the CSV file
        // itself; the entity returned afterwards has an empty body.
        watchWordListCsvService.exportCsv(request, response, id, workspaceId, username);
        return ResponseEntity.ok().build();
    }
}
