/*
 * Serves REST endpoints under /prompt-categories for listing and saving prompt categories, reading
 * prompts for a display context, managing pinned prompts, CSV export and import, and locking the
 * categories for editing. Each handler delegates to a service and wraps the result in a
 * ResponseEntity. The category listing and both pin endpoints first check the LLM feature gate and
 * answer 404 when Visi Chat is not offered. The other endpoints do not consult the gate.
 */
package com.calvitra.prompts.controller;

import com.calvitra.common.dto.WorkspaceUserWithId;
import com.calvitra.exception.CSVReportException;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.prompts.dto.DisplayContext;
import com.calvitra.prompts.dto.ImportMode;
import com.calvitra.prompts.dto.PinnedPrompt;
import com.calvitra.prompts.dto.PromptCategoriesResponse;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.dto.PromptCategoryLock;
import com.calvitra.prompts.dto.PromptCategoryResponse;
import com.calvitra.prompts.dto.PromptLibraryImportResult;
import com.calvitra.prompts.exceptions.PromptCategoryLockedException;
import com.calvitra.prompts.service.PinnedPromptsService;
import com.calvitra.prompts.service.PromptCategoriesLockService;
import com.calvitra.prompts.service.PromptCategoriesService;
import com.calvitra.prompts.service.PromptLibraryCsvImportService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/prompt-categories")
@RequiredArgsConstructor
public class PromptCategoriesController {

    private final PromptCategoriesService promptCategoriesService;
    private final PromptCategoriesLockService promptCategoriesLockService;
    private final PromptLibraryCsvImportService promptLibraryCsvImportService;
    private final PinnedPromptsService pinnedPromptsService;
    /**
     * Only the category listing and the two pin endpoints consult this gate.
     */
    private final LlmFeatureGate llmFeatureGate;

    @GetMapping
    public ResponseEntity<PromptCategoriesResponse> getPromptCategoriesWithWorkspaceUsers() throws SQLException {
        // The 404 is returned before any service call, so nothing is loaded when Visi Chat is not
        // offered.
        if (!llmFeatureGate.isVisiChatOffered()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        List<PromptCategory> prompts = promptCategoriesService.getPromptCategories();
        List<WorkspaceUserWithId> users = promptCategoriesService.getWorkspaceUsers();
        // Lock status is derived from the categories just loaded. The response carries both
        // whether another user holds the lock and who holds it.
        PromptCategoryLock lockInfo = promptCategoriesLockService.determineCategoryLockStatus(prompts);
        return ResponseEntity.ok(new PromptCategoriesResponse(
                prompts,
                users,
                lockInfo.isLockedByAnotherUser(),
                lockInfo.getIsLockedBy()
        ));
    }

    @PostMapping
    public ResponseEntity<List<PromptCategory>> saveCategories(@RequestBody List<PromptCategory> categories) throws SQLException {
        promptCategoriesService.saveCategories(categories);
        // The response re-reads categories from the service instead of echoing the request body,
        // so the client receives what the service holds after the save.
        return ResponseEntity.ok(promptCategoriesService.getPromptCategories());
    }

    @GetMapping("/visi")
    public ResponseEntity<List<PromptCategoryResponse>> getPrompts(
            @RequestParam("displayContext") DisplayContext displayContext
    ) throws SQLException {
        // Has no feature-gate check, unlike the listing and pin endpoints. displayContext is bound
        // from the required query parameter by Spring's parameter conversion.
        List<PromptCategoryResponse> prompts = promptCategoriesService.getPrompts(displayContext);
        return ResponseEntity.ok(prompts);
    }

    @GetMapping("/pins")
    public ResponseEntity<List<PinnedPrompt>> getPins() throws SQLException {
        if (!llmFeatureGate.isVisiChatOffered()) {
            // Visi Chat is not offered
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        return ResponseEntity.ok(pinnedPromptsService.getPins());
    }

    @PutMapping("/pins")
    public ResponseEntity<List<PinnedPrompt>> savePins(@RequestBody List<PinnedPrompt> pins) throws SQLException {
        if (!llmFeatureGate.isVisiChatOffered()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        // The body is whatever savePins returns, not the submitted list.
        return ResponseEntity.ok(pinnedPromptsService.savePins(pins));
    }

    @GetMapping("/export")
    public ResponseEntity<String> exportPromptLibrary(HttpServletRequest request, HttpServletResponse response) throws IOException, CSVReportException, SQLException {
        // The service receives the raw request and response to produce the export. The
        // ResponseEntity returned afterwards adds no body of its own.
        promptCategoriesService.exportPromptLibrary(request, response);
        return ResponseEntity.ok().build();
    }

    @PostMapping(value = "/import/csv")
    public ResponseEntity<PromptLibraryImportResult> importPromptLibrary(
            @RequestPart("importedFile") MultipartFile file,
            @RequestParam("importMode") ImportMode importMode
    ) throws IOException, CSVReportException, SQLException {
        // The file must arrive as a multipart part named importedFile. The service's import result
        // becomes the JSON body.
        return ResponseEntity.ok(promptLibraryCsvImportService.importCsv(file, importMode));
    }

    @GetMapping(path = "/lock")
    public ResponseEntity<String> lockPromptCategories() throws SQLException, PromptCategoryLockedException {
        // Locking is triggered by a GET and passes true to the shared lock method. A
        // PromptCategoryLockedException from the service propagates to the caller unhandled here.
        promptCategoriesLockService.lockPromptCategories(true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/unlock")
    public ResponseEntity<String> unlockPromptCategories() throws SQLException, PromptCategoryLockedException {
        // Unlocking uses the same service method as locking, with false, and can likewise throw
        // PromptCategoryLockedException.
        promptCategoriesLockService.lockPromptCategories(false);
        return ResponseEntity.ok().build();
    }
}
