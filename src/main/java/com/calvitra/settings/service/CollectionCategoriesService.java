/*
 * Files collections under the workspace's collection categories and releases category locks.
 */
package com.calvitra.settings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.settings.dto.CollectionCategory;
import com.calvitra.settings.repository.CollectionCategoriesRepository;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and rewrites the links that file a collection under collection categories. Each write
 * takes the workspace id from the current request context and hands it to the repository with the
 * category ids. Incoming lists are reduced to distinct, non-null ids before they reach the
 * repository. Lock release is passed through unchanged.
 */
@Service
@RequiredArgsConstructor
public class CollectionCategoriesService {

    private final CollectionCategoriesRepository collectionCategoriesRepository;
    private final ContextManagerService contextManagerService;

    public List<CollectionCategory> getCollectionCategoriesOfCollection(int collectionId) {
        return collectionCategoriesRepository.getCategoriesOfCollection(collectionId);
    }

    /** Files a new collection under the given categories of the current workspace. */
    @Transactional
    public void persistCollectionCategoryLinks(List<CollectionCategory> categories, int collectionId) {
        // Only inserts links, without deleting any, so it adds to whatever the collection is
        // already filed under.
        collectionCategoriesRepository.insertLinks(contextManagerService.getContext().getWorkspaceId(), collectionId, idsOf(categories));
    }

    /** Replaces the categories a collection is filed under; an empty list removes them all. */
    @Transactional
    public void updateCollectionCategoryLinks(List<CollectionCategory> categories, int collectionId) {
        // The delete runs before the insert inside one transaction, so a runtime failure while
        // inserting rolls the delete back as well.
        collectionCategoriesRepository.deleteLinks(collectionId);
        collectionCategoriesRepository.insertLinks(contextManagerService.getContext().getWorkspaceId(), collectionId, idsOf(categories));
    }

    public void updateAllLocksForUser(boolean lock, String username) {
        collectionCategoriesRepository.updateAllLocksForUser(lock, username);
    }

    private static List<Integer> idsOf(List<CollectionCategory> categories) {
        // A null list gives no ids, and null elements and null ids are skipped. Duplicates are
        // dropped while first-seen order is kept, so categories with ids 3, null, 3, 5 give [3,
        // 5].
        return categories == null ? List.of() : categories.stream()
                .filter(Objects::nonNull)
                .map(CollectionCategory::getId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }
}
