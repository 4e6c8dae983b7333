/*
 * Controls an edit lock on a workspace's prompt categories so that only one user edits them at a
 * time. When the workspace has categories with ids, the lock lives on those category rows through
 * the repository. When it has none, the lock lives in an in-memory map keyed by workspace id. Both
 * locking and unlocking first check the current status, which reads the row flags and then the
 * map, and they refuse if another user holds the lock.
 */
package com.calvitra.prompts.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.dto.PromptCategoryLock;
import com.calvitra.prompts.exceptions.PromptCategoryLockedException;
import com.calvitra.prompts.repository.PromptCategoriesRepository;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PromptCategoriesLockService {

    private final PromptCategoriesRepository promptCategoriesRepository;
    private final ContextManagerService contextManagerService;
    private final PromptCategoriesService promptCategoriesService;

    /**
     * Tracks empty-table locks by workspace so another user can see them. Workspaces with categories store the lock on the
     * categories themselves. These locks are held in server memory only.
     */
    private final ConcurrentHashMap<Integer, String> emptyTableLocks = new ConcurrentHashMap<>();

    /**
     * Locks or unlocks all of the current workspace's categories for the current user, choosing
     * either row storage or the in-memory map.
     */
    @Transactional
    public void lockPromptCategories(boolean lock) throws PromptCategoryLockedException, SQLException {
        Context ctx = contextManagerService.getContext();
        String username = ctx.getUsername();
        int workspaceId = ctx.getWorkspaceId();

        List<PromptCategory> promptCategories = promptCategoriesService.getPromptCategories();
        // Checked for both lock and unlock, so a user can neither take nor release a lock that
        // another user holds; the check throws PromptCategoryLockedException.
        validatePromptCategoryLock(promptCategories, username, workspaceId);

        // Categories without an id are dropped; if none have an id, the workspace is treated as an
        // empty table.
        List<Integer> categoryIds = promptCategories.stream()
                .map(PromptCategory::getId)
                .filter(Objects::nonNull)
                .toList();

        // Unlocking always clears the map entry, even when rows exist, so an entry left from when
        // the table was empty is not kept.
        if (!lock) {
            emptyTableLocks.remove(workspaceId);
        }

        if (categoryIds.isEmpty()) {
            // putIfAbsent keeps any earlier holder; the repository is not called in this case.
            if (lock) {
                String holder = emptyTableLocks.putIfAbsent(workspaceId, username);
                if (holder != null && !holder.equals(username)) {
                    throw new PromptCategoryLockedException(
                            "Prompt categories are currently locked by " + holder
                    );
                }
            }
            return;
        }

        promptCategoriesRepository.lockPromptCategories(categoryIds, username, workspaceId, lock);
    }

    public PromptCategoryLock determineCategoryLockStatus(List<PromptCategory> promptCategories) {
        Context ctx = contextManagerService.getContext();
        return determineCategoryLockStatus(promptCategories, ctx.getUsername(), ctx.getWorkspaceId());
    }

    /**
     * On unlock, removes this user's map entries in every workspace, then updates the rows through
     * the repository; locking adds no map entry.
     */
    public void updateAllLocksForUser(boolean lock, String username) {
        if (!lock) {
            emptyTableLocks.entrySet().removeIf(entry -> username.equals(entry.getValue()));
        }
        promptCategoriesRepository.updateAllLocksForUser(lock, username);
    }

    private PromptCategoryLock determineCategoryLockStatus(List<PromptCategory> promptCategories,
                                                           String username,
                                                           int workspaceId) {
        // The first category locked by someone other than the current user decides the result; a
        // lock held by the current user is ignored. For example, a category locked with updatedBy
        // "ann" gives locked by "ann" when the current user is "bob".
        String dbLockedBy = promptCategories.stream()
                .filter(category -> Boolean.TRUE.equals(category.getLocked())
                        && category.getUpdatedBy() != null
                        && !username.equals(category.getUpdatedBy()))
                .map(PromptCategory::getUpdatedBy)
                .findFirst()
                .orElse(null);

        if (dbLockedBy != null) {
            return new PromptCategoryLock(true, dbLockedBy);
        }

        // The map is read only when no other user holds a row lock.
        String inMemoryLockedBy = emptyTableLocks.get(workspaceId);
        if (inMemoryLockedBy != null && !inMemoryLockedBy.equals(username)) {
            return new PromptCategoryLock(true, inMemoryLockedBy);
        }

        // Also returned when the current user holds the lock.
        return new PromptCategoryLock(false, null);
    }

    private void validatePromptCategoryLock(List<PromptCategory> promptCategories,
                                            String username,
                                            int workspaceId) throws PromptCategoryLockedException {
        PromptCategoryLock lockInfo = determineCategoryLockStatus(promptCategories, username, workspaceId);
        if (lockInfo.isLockedByAnotherUser()) {
            throw new PromptCategoryLockedException(
                    "Prompt categories are currently locked by " + lockInfo.getIsLockedBy()
            );
        }
    }
}
