/*
 * Serves the admin Collections (RAG) settings: read, save and test against the retrieval service.
 * The service decides whether the section applies here and validates what is sent; a failed test
 * comes back from it as the status and reason the connection test chose.
 */
package com.calvitra.llmconfig.controller;

import com.calvitra.common.ContextManager;
import com.calvitra.llmconfig.dto.CollectionsSettingsRequest;
import com.calvitra.llmconfig.dto.CollectionsSettingsResponse;
import com.calvitra.llmconfig.dto.CollectionsSettingsTestRequest;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.systemaisettings.controller.SystemAiSettingsControllerBase;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin/collections-settings")
@RequiredArgsConstructor
public class CollectionsSettingsController {

    private final CollectionsSettingsService collectionsSettingsService;

    @GetMapping
    public ResponseEntity<CollectionsSettingsResponse> getSettings() {
        return ResponseEntity.ok(collectionsSettingsService.getForAdmin());
    }

    @PutMapping
    public ResponseEntity<CollectionsSettingsResponse> saveSettings(@RequestBody CollectionsSettingsRequest request) {
        return ResponseEntity.ok(collectionsSettingsService.save(request, ContextManager.getContext().getUsername()));
    }

    @PostMapping("/test")
    public ResponseEntity<String> testSettings(@RequestBody CollectionsSettingsTestRequest request) {
        collectionsSettingsService.test(request);
        return ResponseEntity.ok(SystemAiSettingsControllerBase.TEST_CONNECTION_SUCCESS);
    }
}
