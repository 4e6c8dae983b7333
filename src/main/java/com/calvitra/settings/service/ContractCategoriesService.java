/*
 * Files contracts under the workspace's contract categories and releases category locks.
 */
package com.calvitra.settings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.settings.dto.ContractCategory;
import com.calvitra.settings.repository.ContractCategoriesRepository;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and rewrites the links that file a contract under contract categories, using the workspace
 * id of the current request context. Incoming lists are reduced to distinct, non-null ids. The
 * repository then keeps only ids that belong to that workspace and skips links that already exist.
 * Lock release is passed through unchanged.
 */
@Service
@RequiredArgsConstructor
public class ContractCategoriesService {

    private final ContractCategoriesRepository contractCategoriesRepository;
    private final ContextManagerService contextManagerService;

    public List<ContractCategory> getContractCategoriesOfContract(int contractId) {
        return contractCategoriesRepository.getCategoriesOfContract(contractId);
    }

    /** Files a new contract under the given categories of the current workspace. */
    @Transactional
    public void persistContractCategoryLinks(List<ContractCategory> categories, int contractId) {
        // Only inserts, so existing links stay. Ids from another workspace are silently dropped,
        // and an empty id list returns without a query.
        contractCategoriesRepository.insertLinks(contextManagerService.getContext().getWorkspaceId(), contractId, idsOf(categories));
    }

    /** Replaces the categories a contract is filed under; an empty list removes them all. */
    @Transactional
    public void updateContractCategoryLinks(List<ContractCategory> categories, int contractId) {
        // Deleting first means categories left out of the list disappear. With no ids, insertLinks
        // returns at once and the contract ends up with no categories.
        contractCategoriesRepository.deleteLinks(contractId);
        contractCategoriesRepository.insertLinks(contextManagerService.getContext().getWorkspaceId(), contractId, idsOf(categories));
    }

    public void updateAllLocksForUser(boolean lock, String username) {
        contractCategoriesRepository.updateAllLocksForUser(lock, username);
    }

    private static List<Integer> idsOf(List<ContractCategory> categories) {
        // A null list gives no ids. Null elements and null ids are skipped, and repeats are
        // removed in first-seen order, so ids 4, 4, null, 2 give [4, 2].
        return categories == null ? List.of() : categories.stream()
                .filter(Objects::nonNull)
                .map(ContractCategory::getId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }
}
