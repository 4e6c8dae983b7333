/*
 * Exposes REST endpoints under /watchwords/categories to read a workspace's watchword list
 * categories, replace them, and lock or unlock them for editing. Each handler reads the workspace
 * id, and when needed the username, from ContextManagerService rather than from the request, and
 * hands them to WatchwordListCategoriesService. Lock and unlock share one private helper that
 * differs only in the boolean it passes. Service exceptions propagate to the package's controller
 * advice, which maps locking failures to 423 and unexpected category errors to 400.
 */
package com.calvitra.watchwords.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.LockingException;
import com.calvitra.watchwords.dto.WatchwordListCategoriesResponse;
import com.calvitra.watchwords.dto.WatchwordListCategory;
import com.calvitra.watchwords.exception.WatchwordListCategoriesUnexpectedException;
import com.calvitra.watchwords.service.WatchwordListCategoriesService;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/watchwords/categories")
@RequiredArgsConstructor
public class WatchwordListCategoriesController {

    private final WatchwordListCategoriesService watchwordListCategoriesService;
    private final ContextManagerService contextManagerService;

    @GetMapping
    public ResponseEntity<WatchwordListCategoriesResponse> getWatchwordListCategories() {
        // Reading needs only the workspace, so the username is not fetched here.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(watchwordListCategoriesService.getWatchwordListCategories(workspaceId));
    }

    @PatchMapping("/edit")
    public ResponseEntity<WatchwordListCategoriesResponse> updateWatchwordListCategories(
            @RequestBody List<WatchwordListCategory> categories
    ) throws WatchwordListCategoriesUnexpectedException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(watchwordListCategoriesService.updateWatchwordListCategories(workspaceId, username, categories));
    }

    @PostMapping("/lock")
    public ResponseEntity<Void> lockWatchwordListCategories(
            @RequestParam(required = false) UUID id) throws LockingException, WatchwordListCategoriesUnexpectedException {
        return lockUnlock(id, true);
    }

    @PostMapping("/unlock")
    public ResponseEntity<Void> unlockWatchwordListCategories(
            @RequestParam(required = false) UUID id) throws LockingException, WatchwordListCategoriesUnexpectedException {
        return lockUnlock(id, false);
    }

    /**
     * lock true requests the lock and false releases it; both answer 200 with an empty body, and
     * failures surface through the advisor.
     */
    private ResponseEntity<Void> lockUnlock(UUID id, boolean lock) throws LockingException, WatchwordListCategoriesUnexpectedException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        watchwordListCategoriesService.updateLock(workspaceId, username, id, lock);
        return ResponseEntity.ok().build();
    }
}
