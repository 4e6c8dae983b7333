/*
 * Manages the workspace's watchword list categories (the types a watchword list can be filed
 * under): reads them with their lock state, replaces the whole set in one save, and locks them for
 * editing so only one user edits them at a time. The lock lives on the category rows; while the
 * workspace has no categories it is held in memory, keyed by workspace id.
 */
package com.calvitra.watchwords.service;

import com.calvitra.exception.LockingException;
import com.calvitra.watchwords.dto.WatchwordListCategoriesResponse;
import com.calvitra.watchwords.dto.WatchwordListCategory;
import com.calvitra.watchwords.exception.WatchwordListCategoriesUnexpectedException;
import com.calvitra.watchwords.repository.WatchwordListCategoriesListRepository;
import com.calvitra.watchwords.repository.WatchwordListCategoriesRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class WatchwordListCategoriesService {

    static final String LOCKED_BY_ANOTHER_USER = "You cannot edit the watchword list categories as %s is currently editing them";
    static final String UNLOCK_NOT_OWNER = "You cannot unlock the watchword list categories as %s is currently editing them";
    static final String CATEGORY_NOT_FOUND = "Watchword list category not found";
    static final String BLANK_NAME = "A watchword list category needs a name";
    static final String DUPLICATE_NAME = "Watchword list category names must be unique: %s";

    private final WatchwordListCategoriesRepository watchwordListCategoriesRepository;
    private final WatchwordListCategoriesListRepository watchwordListCategoriesListRepository;

    /** Locks taken while the workspace has no category rows to carry them. */
    private final Map<Integer, String> emptyTableLocks = new ConcurrentHashMap<>();

    public WatchwordListCategoriesResponse getWatchwordListCategories(int workspaceId) {
        String lockedBy = lockHolder(workspaceId);
        return WatchwordListCategoriesResponse.builder()
                .categories(watchwordListCategoriesRepository.findByWorkspaceId(workspaceId))
                .locked(lockedBy != null)
                .lockedBy(lockedBy)
                .build();
    }

    /**
     * Makes the stored categories match the given ones: categories with an id are renamed, ones
     * without an id are added, and stored ones missing from the request are deleted together with
     * their links to watchword lists. Names are trimmed and must be non-blank and unique (ignoring
     * case). The set cannot be saved while another user holds the lock.
     */
    @Transactional(rollbackFor = Exception.class)
    public WatchwordListCategoriesResponse updateWatchwordListCategories(int workspaceId, String username,
            List<WatchwordListCategory> categories) throws WatchwordListCategoriesUnexpectedException {
        String lockedBy = lockHolder(workspaceId);
        if (lockedBy != null && !lockedBy.equals(username)) {
            throw new WatchwordListCategoriesUnexpectedException(String.format(LOCKED_BY_ANOTHER_USER, lockedBy));
        }
        List<WatchwordListCategory> requested = categories == null ? List.of() : categories;
        Set<String> names = new HashSet<>();
        for (WatchwordListCategory category : requested) {
            String name = category == null ? null : category.getName();
            if (name == null || name.isBlank()) {
                throw new WatchwordListCategoriesUnexpectedException(BLANK_NAME);
            }
            if (!names.add(name.trim().toLowerCase(Locale.ROOT))) {
                throw new WatchwordListCategoriesUnexpectedException(String.format(DUPLICATE_NAME, name.trim()));
            }
        }

        List<WatchwordListCategory> existing = watchwordListCategoriesRepository.findByWorkspaceId(workspaceId);
        Set<UUID> existingIds = new HashSet<>();
        existing.forEach(category -> existingIds.add(category.getId()));
        Set<UUID> keptIds = new HashSet<>();
        for (WatchwordListCategory category : requested) {
            if (category.getId() != null) {
                if (!existingIds.contains(category.getId())) {
                    throw new WatchwordListCategoriesUnexpectedException(CATEGORY_NOT_FOUND);
                }
                keptIds.add(category.getId());
            }
        }

        List<UUID> removed = new ArrayList<>(existingIds);
        removed.removeAll(keptIds);
        if (!removed.isEmpty()) {
            watchwordListCategoriesListRepository.deleteLinksByCategoryIds(
                    watchwordListCategoriesRepository.findInternalIdsByUuids(workspaceId, removed).values());
            watchwordListCategoriesRepository.delete(workspaceId, removed);
        }
        for (WatchwordListCategory category : requested) {
            String name = category.getName().trim();
            if (category.getId() == null) {
                watchwordListCategoriesRepository.insert(workspaceId, name, username);
            } else {
                watchwordListCategoriesRepository.rename(workspaceId, category.getId(), name, username);
            }
        }
        // New rows take over the editing lock the saving user holds.
        if (username.equals(lockedBy)) {
            if (watchwordListCategoriesRepository.updateLock(workspaceId, null, true, username) == 0) {
                emptyTableLocks.put(workspaceId, username);
            }
        }
        return getWatchwordListCategories(workspaceId);
    }

    /**
     * Takes (lock true) or releases (lock false) the editing lock on one category, or on all of the
     * workspace's categories when id is null. Taking a lock another user holds, or releasing it,
     * fails with that user's name.
     */
    public synchronized void updateLock(int workspaceId, String username, UUID id, boolean lock)
            throws LockingException, WatchwordListCategoriesUnexpectedException {
        String lockedBy = lockHolder(workspaceId);
        if (lockedBy != null && !lockedBy.equals(username)) {
            throw new LockingException(String.format(lock ? LOCKED_BY_ANOTHER_USER : UNLOCK_NOT_OWNER, lockedBy));
        }
        if (!lock) {
            emptyTableLocks.remove(workspaceId);
        }
        try {
            int rows = watchwordListCategoriesRepository.updateLock(workspaceId, id, lock, username);
            if (id != null && rows == 0) {
                throw new WatchwordListCategoriesUnexpectedException(CATEGORY_NOT_FOUND);
            }
            if (lock && rows == 0) {
                emptyTableLocks.put(workspaceId, username);
            }
        } catch (WatchwordListCategoriesUnexpectedException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new WatchwordListCategoriesUnexpectedException("Unexpected error updating the watchword list category lock", e);
        }
    }

    /** Releases (or re-takes) every category lock the user holds, for example when they log out. */
    public void updateAllLocksForUser(boolean lock, String username) throws SQLException {
        if (!lock) {
            emptyTableLocks.entrySet().removeIf(entry -> Objects.equals(username, entry.getValue()));
        }
        watchwordListCategoriesRepository.updateAllLocksForUser(lock, username);
    }

    private String lockHolder(int workspaceId) {
        String lockedBy = watchwordListCategoriesRepository.findLockHolder(workspaceId);
        return lockedBy != null ? lockedBy : emptyTableLocks.get(workspaceId);
    }
}
