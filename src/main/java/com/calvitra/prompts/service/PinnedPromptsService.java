/*
 * Saves and returns the current workspace user's pinned prompts, checked against the prompt
 * categories that PromptCategoriesService currently returns for that user. savePins validates the
 * whole incoming list, replaces every stored pin for the user in one transaction, then reads back
 * through getPins. Each read and each validation rebuilds the set of visible category ids, so both
 * sides apply the same visibility rule.
 */
package com.calvitra.prompts.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.prompts.dto.PinnedPrompt;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.exceptions.InvalidPinnedPromptsException;
import com.calvitra.prompts.repository.PinnedPromptsRepository;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PinnedPromptsService {

    /**
     * Limits checked by validate: a list of 21 pins is rejected, and a title of 256 characters is
     * rejected.
     */
    static final int MAX_PINNED_PROMPTS = 20;
    static final int MAX_TITLE_LENGTH = 255;

    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final PinnedPromptsRepository pinnedPromptsRepository;
    private final PromptCategoriesService promptCategoriesService;

    /**
     * Returns the pinned prompts the current user has saved, dropping any saved pin whose category the user can no longer
     * see.
     */
    @Transactional(readOnly = true)
    public List<PinnedPrompt> getPins() throws SQLException {
        // The id set is built once, so each pin needs only a set lookup; pins in categories that
        // are no longer visible are filtered out of the result here, not removed from storage.
        Set<Integer> visibleCategoryIds = visibleCategoryIds();
        return pinnedPromptsRepository.findForUser(currentWorkspaceUserId()).stream()
                .filter(pin -> visibleCategoryIds.contains(pin.categoryId()))
                .toList();
    }

    /**
     * Replaces the current user's entire set of pinned prompts.
     */
    @Transactional(rollbackFor = SQLException.class)
    public List<PinnedPrompt> savePins(List<PinnedPrompt> pins) throws SQLException {
        validate(pins);
        pinnedPromptsRepository.replaceForUser(currentWorkspaceUserId(), pins);
        // Reads back rather than returning the input, so the caller gets the same filtered view
        // that getPins gives.
        return getPins();
    }

    /**
     * Resolved from the request context on every call; nothing about the user is cached on this
     * singleton service.
     */
    private int currentWorkspaceUserId() throws SQLException {
        return PromptRequestContext.resolve(contextManagerService, workspaceUsersRepository).workspaceUserId();
    }

    private void validate(List<PinnedPrompt> pins) throws SQLException {
        // The size check runs first, so an over-limit list is rejected without loading any
        // categories.
        if (pins.size() > MAX_PINNED_PROMPTS) {
            throw new InvalidPinnedPromptsException("At most " + MAX_PINNED_PROMPTS + " prompts can be pinned");
        }
        Set<Integer> visibleCategoryIds = visibleCategoryIds();
        Set<PinnedPrompt> seen = new HashSet<>();
        for (PinnedPrompt pin : pins) {
            validateTitle(pin);
            if (!visibleCategoryIds.contains(pin.categoryId())) {
                throw new InvalidPinnedPromptsException("Category " + pin.categoryId() + " is not available");
            }
            // HashSet.add returns false when an equal pin was already added, so what counts as a
            // duplicate follows PinnedPrompt.equals.
            if (!seen.add(pin)) {
                throw new InvalidPinnedPromptsException("Prompt \"" + pin.title() + "\" is pinned more than once");
            }
        }
    }

    private static void validateTitle(PinnedPrompt pin) {
        // Null is tested first, so the later calls never see null; a whitespace-only title counts
        // as empty, and length counts UTF-16 chars.
        if (pin.title() == null || pin.title().isBlank() || pin.title().length() > MAX_TITLE_LENGTH) {
            throw new InvalidPinnedPromptsException("A pinned prompt title must be 1 to " + MAX_TITLE_LENGTH
                    + " characters");
        }
    }

    private Set<Integer> visibleCategoryIds() throws SQLException {
        Set<Integer> ids = new HashSet<>();
        for (PromptCategory category : promptCategoriesService.getPromptCategories()) {
            ids.add(category.getId());
        }
        return ids;
    }
}
