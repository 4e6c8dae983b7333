/*
 * Serves the current user's prompt categories for a workspace, in both directions. The read path
 * merges system, shared-with-me and owned categories into one list sorted by order. The write path
 * applies an edited list and renumbers every category in the workspace. Export and display
 * responses are built from that same merged list. Every public method except
 * createCategoryWithOwner takes the workspace and workspace user from a freshly resolved
 * PromptRequestContext, not from its arguments. Saving deletes, creates and updates system and
 * owned categories, rewrites the global order, and then logs at most one activity event per kind
 * of change.
 */
package com.calvitra.prompts.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.dto.WorkspaceUserWithId;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.common.service.CsvService;
import com.calvitra.documentstore.db.tables.pojos.PromptCategories;
import com.calvitra.exception.CSVReportException;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.prompts.dto.CategoryType;
import com.calvitra.prompts.dto.DisplayContext;
import com.calvitra.prompts.dto.PromptCat;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.dto.PromptCategoryResponse;
import com.calvitra.prompts.dto.PromptCategoryShare;
import com.calvitra.prompts.exceptions.SaveCategoriesException;
import com.calvitra.prompts.export.PromptLibraryCsvExporter;
import com.calvitra.prompts.repository.PromptCategoriesRepository;
import com.calvitra.prompts.repository.PromptsShareRepository;
import com.calvitra.prompts.utils.PromptCategoryUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class PromptCategoriesService {

    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final PromptCategoriesRepository promptCategoriesRepository;
    private final PromptsShareRepository promptsShareRepository;
    private final PromptLibraryCsvExporter promptLibraryCsvExporter;
    private final CsvService csvService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;

    /**
     * Resolves again on every call, which includes a workspace-user lookup, so exportPromptLibrary
     * pays for it twice: once inside getPromptCategories and once for the Intercom event.
     */
    private PromptRequestContext ctx() throws SQLException {
        return PromptRequestContext.resolve(contextManagerService, workspaceUsersRepository);
    }

    public List<WorkspaceUserWithId> getWorkspaceUsers() throws SQLException {
        PromptRequestContext ctx = ctx();
        // An empty exclusion list returns every user of the workspace.
        return workspaceUsersRepository.getWorkspaceUsersExcludingUsers(ctx.workspaceId(), List.of());
    }

    /**
     * Ownership is read back from promptsShareRepository (getAllUserOwnedCategoryIds,
     * getCategoryOwner), so the owner share row is what makes the new category count as this
     * user's. The method has no transaction of its own; inside saveCategories it joins that
     * transaction.
     */
    public int createCategoryWithOwner(int workspaceId, PromptCategory category, int ownerUserId){
        int categoryId = promptCategoriesRepository.insertCategory(workspaceId, category);
        promptsShareRepository.insertShare(ownerUserId, categoryId);
        return categoryId;
    }

    @Transactional(readOnly = true)
    public List<PromptCategory> getPromptCategories() throws SQLException {

        var ctx = ctx();

        var systemCategories = loadSystemCategories(ctx);

        var sharedWithMeCategories = loadSharedWithMeCategories(ctx);

        var ownedCategories = loadOwnedCategories(ctx);

        // An owned category with at least one share joins the shared group; one whose shares are
        // null or empty is private.
        var sharedOwnedCategories = ownedCategories.stream()
                .filter(c -> c.getShares() != null && !c.getShares().isEmpty()).toList();

        var privateOwnedCategories = ownedCategories.stream()
                .filter(c -> c.getShares() == null || c.getShares().isEmpty()).toList();

        var sharedCategoriesCombined = Stream.concat(sharedWithMeCategories.stream(), sharedOwnedCategories.stream()).toList();

        // Stream sorting is stable, so categories with equal order stay grouped as system, then
        // shared (shared-with-me before owned-shared), then private.
        return Stream.of(
                        systemCategories,
                        sharedCategoriesCombined,
                        privateOwnedCategories
                )
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .sorted(Comparator.comparingInt(PromptCategory::getOrder))
                .toList();
    }

    private List<PromptCategory> loadSystemCategories(PromptRequestContext ctx) {
        List<PromptCategory> systemCategories = promptCategoriesRepository
                .getAllSystemCategoriesForWorkspace(ctx.workspaceId());
        for (PromptCategory category : systemCategories) {
            PromptCategoryUtil.assembleSystemView(category, true);
        }
        return systemCategories;
    }

    private List<PromptCategory> loadOwnedCategories(PromptRequestContext ctx) {

        List<Integer> userOwnedCategoryIds = promptsShareRepository
                .getAllUserOwnedCategoryIds(ctx.workspaceUserId());

        // A null or empty id list returns an empty list without querying categories by ids.
        if (userOwnedCategoryIds != null && !userOwnedCategoryIds.isEmpty()) {

            List<PromptCategory> owned = promptCategoriesRepository.getCategoriesByIds(userOwnedCategoryIds, ctx.workspaceId());

            for (PromptCategory category : owned) {
                // Shares are fetched one query per owned category and filtered by the owner's
                // workspace user id.
                List<PromptCategoryShare> shares = promptsShareRepository
                        .getAllSharesForUserAndCategoryId(category.getId(), ctx.workspaceUserId());
                PromptCategoryUtil.assembleOwnedView(category, ctx.username(), shares);
            }
            return owned;
        }
        return List.of();
    }

    private List<PromptCategory> loadSharedWithMeCategories(PromptRequestContext ctx) throws SQLException {
        List<Integer> sharedWithUserCategoryIds = promptsShareRepository
                .getAllCategoryIdsSharedWithUser(ctx.workspaceUserId());

        if (sharedWithUserCategoryIds.isEmpty()) {
            return List.of();
        }

        List<PromptCategory> sharedWithMe = promptCategoriesRepository
                .getCategoriesByIds(sharedWithUserCategoryIds, ctx.workspaceId());

        for (PromptCategory category : sharedWithMe) {
            List<PromptCategoryShare> shares = promptsShareRepository.getAllSharesForCategoryId(category.getId(), ctx.workspaceId());
            // The owner is taken from the first share's creator, so each category returned here
            // needs at least one share; an empty list throws IndexOutOfBoundsException.
            int categoryOwner = shares.get(0).getCreatedByUserId();
            String ownerName = workspaceUsersRepository.getUsername(categoryOwner);
            PromptCategoryUtil.assembleSharedWithMeView(category, ownerName, shares);
        }
        return sharedWithMe;
    }

    @Transactional
    public void saveCategories(List<PromptCategory> categories) throws SQLException {

        var ctx = ctx();

        // A category whose type is null or non-SYSTEM lands in the false partition and is treated
        // as owned, subject to the canEdit filter below, which keeps true or null and drops false.
        var partition = categories.stream()
                .collect(Collectors.partitioningBy(c -> c.getCategoryType() == CategoryType.SYSTEM));

    /* Owned Categories */
        List<PromptCategory> ownedCategories =
                Optional.ofNullable(partition.get(false)).orElseGet(List::of).stream()
                        .filter(Objects::nonNull)
                        .filter(c -> Boolean.TRUE.equals(c.getCanEdit()) || c.getCanEdit() == null)
                        .toList();

    /* System Categories */
        List<PromptCategory> systemCategories = partition.get(true); // nullable

        // System categories are saved before owned ones, and each summary records only whether
        // anything was created, updated or deleted.
        var systemSummary = saveSystemCategories(Optional.ofNullable(systemCategories).orElse(List.of()), ctx.workspaceId());
        var ownedSummary = saveOwnedCategories(ownedCategories, ctx);

    /* Reorder */
        List<PromptCategories> newGlobalOrder = processReOrderCategories(categories, ctx.workspaceId());
        // Reordering runs after both saves, so rows deleted there no longer appear in the
        // workspace load, and categories created there already carry the id set on the incoming
        // objects. It uses the full incoming list, including entries the canEdit filter dropped.
        promptCategoriesRepository.updatePromptCategories(newGlobalOrder);

        recordCategoryActivity(ctx, CategoryChangeSummary.combine(systemSummary, ownedSummary));
    }

    /**
     * One event is logged per kind of change, not per category; saving five new categories logs a
     * single CREATE.
     */
    private void recordCategoryActivity(PromptRequestContext ctx, CategoryChangeSummary summary) {
        if (summary.created()) {
            activityLogService.record(categoryActivityEvent(ctx, ActionType.CREATE));
        }
        if (summary.updated()) {
            activityLogService.record(categoryActivityEvent(ctx, ActionType.UPDATE));
        }
        if (summary.deleted()) {
            activityLogService.record(categoryActivityEvent(ctx, ActionType.DELETE));
        }
    }

    /**
     * The entity id is null because one event stands for the whole batch; an action other than
     * CREATE, UPDATE or DELETE gets a null description.
     */
    private ActivityEvent categoryActivityEvent(PromptRequestContext ctx, ActionType action) {
        return ActivityEvent.builder()
                .actor(ctx.username())
                .workspace(ctx.workspaceId())
                .area(Area.CONFIG)
                .subArea(SubArea.PROMPTS)
                .action(action)
                .entity(ActivityEntityType.PROMPT, null)
                .description(action == ActionType.CREATE
                        ? ActivityEventDescription.CONFIG_PROMPTS_CREATE.description()
                        : action == ActionType.UPDATE
                        ? ActivityEventDescription.CONFIG_PROMPTS_UPDATE.description()
                        : action == ActionType.DELETE ? ActivityEventDescription.CONFIG_PROMPTS_DELETE.description() : null)
                .build();
    }

    /**
     * The order of every workspace category is rewritten, not just those in the request. Any row
     * missing from the merged result throws NoSuchElementException, and as an unchecked exception
     * inside saveCategories it rolls the whole save back.
     */
    protected List<PromptCategories> processReOrderCategories(List<PromptCategory> categories, int workspaceId) {
        List<PromptCategories> allPromptCategoriesForWorkspace = promptCategoriesRepository
                .getAllPromptCategoriesForWorkspace(workspaceId);
        List<PromptCat> newOrderRequestPromptCategories =
                compilePromptCats(allPromptCategoriesForWorkspace, categories);
        List<PromptCat> mergedPromptCategories = PromptCategoryUtil
                .mergePromptCategories(newOrderRequestPromptCategories);
        // Finds each row's merged entry by linear search, so the cost grows with rows times merged
        // entries.
        for (PromptCategories category : allPromptCategoriesForWorkspace) {
            mergedPromptCategories.stream()
                    .filter(i -> i.getId().equals(category.getId())).findAny().ifPresentOrElse(
                            promptCat -> category.setOrder(promptCat.getOrder()),
                            () -> {
                                throw new NoSuchElementException();
                            });
        }
        return allPromptCategoriesForWorkspace;
    }

    private List<PromptCat> compilePromptCats(List<PromptCategories> all,
                                              List<PromptCategory> categories) {
        // Overwrites each incoming category's order with its 1-based position in the request: a
        // request of ids [7, 3, 9] gets orders 1, 2 and 3.
        int orderCounter = 1;
        for (PromptCategory category : categories) {
            category.setOrder(orderCounter++);
        }
        List<PromptCat> promptCats = all.stream().map(PromptCat::asPromptCat).toList();
        // A workspace row whose id matches an incoming category gets that position as tempOrder; a
        // row absent from the request keeps whatever tempOrder asPromptCat gave it.
        // mergePromptCategories combines the two.
        promptCats.stream().forEach(p -> categories.stream()
                .filter(pc -> pc.getId().equals(p.getId()))
                .findFirst()
                .ifPresent(pc -> p.setTempOrder(pc.getOrder())));
        return promptCats;
    }

    /**
     * Any existing system category missing from the incoming list is deleted. With existing ids
     * [1, 2, 3] and incoming ids [1, 3, null], id 2 is deleted and all three incoming entries go
     * through updateCategory.
     */
    private CategoryChangeSummary saveSystemCategories(List<PromptCategory> systemCategories, int workspaceId) {
        List<Integer> toSaveCategoryIds = systemCategories.stream().map(PromptCategory::getId).toList();
        List<Integer> existingCategoryIds = promptCategoriesRepository.getAllSystemCategoryIdsForWorkspace(workspaceId);
        List<Integer> toDelete = existingCategoryIds == null
                ? new ArrayList<>()
                : existingCategoryIds.stream().filter(id -> id != null && !toSaveCategoryIds.contains(id)).toList();
        if (!toDelete.isEmpty()){
            promptCategoriesRepository.deleteCategoriesByIds(workspaceId, toDelete);
        }
        for (PromptCategory category : systemCategories) {
            promptCategoriesRepository.updateCategory(workspaceId, category, true);
        }
        // Both flags are computed from the incoming ids: a null id counts as a creation and a
        // non-null id as an update.
        boolean created = systemCategories.stream().anyMatch(c -> c.getId() == null);
        boolean updated = systemCategories.stream().anyMatch(c -> c.getId() != null);
        return new CategoryChangeSummary(created, updated, !toDelete.isEmpty());
    }

    private CategoryChangeSummary saveOwnedCategories(List<PromptCategory> ownedCategories, PromptRequestContext ctx){
        // Owned ids come from the share repository, the same source loadOwnedCategories uses.
        List<Integer> existingOwnedCategoryIds = promptsShareRepository.getAllUserOwnedCategoryIds(ctx.workspaceUserId());

        // Ensure we have a non-null set to work with
        Set<Integer> existingIds = existingOwnedCategoryIds == null
                ? Collections.emptySet()
                : new HashSet<>(existingOwnedCategoryIds);

        // Partition incoming ownedCategories into in-place updates (have id) and creates (no id)
        Map<Boolean, List<PromptCategory>> partition  = ownedCategories.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.partitioningBy(pc -> pc.getId() != null));

        // partitioningBy always produces both keys, so neither list is null even when the input is
        // empty.
        List<PromptCategory> toCreate = partition.get(false); // no id => new category
        List<PromptCategory> toUpdate = partition.get(true);  // have id => update existing

        // toDelete = existing owned ids that are not being updated by the incoming list
        // Ensure updateIds is a proper Set and elements are non-null
        Set<Integer> updateIds = toUpdate.stream()
                .map(PromptCategory::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Leaving an owned category out of the request deletes it. With existing ids {4, 5, 6} and
        // incoming [4, null], ids 5 and 6 are deleted, one category is created and 4 is updated.
        List<Integer> toDeleteIds = existingIds.stream()
                .filter(id -> !updateIds.contains(id))
                .toList();

        // Runs in order: deletes, then creates, then updates.
        deleteCategories(toDeleteIds, ctx);
        createCategories(toCreate, ctx);
        updateCategories(toUpdate, ctx);
        return new CategoryChangeSummary(
                !toCreate.isEmpty(),
                !toUpdate.isEmpty(),
                !toDeleteIds.isEmpty()
        );
    }

    /**
     * A category whose owner is not the acting user, or has none (null fails Objects.equals),
     * throws SaveCategoriesException. The exception is unchecked, so the surrounding transaction
     * rolls back any deletions already made.
     */
    private void deleteCategories(List<Integer> toDeleteIds, PromptRequestContext ctx){
        for (Integer categoryId : toDeleteIds) {
            if(!Objects.equals(promptsShareRepository.getCategoryOwner(categoryId, ctx.workspaceId()), ctx.workspaceUserId())){
                throw new SaveCategoriesException("Attempting to delete a category owned by another user.");
            }
            promptCategoriesRepository.deleteCategoryById(ctx.workspaceId(), categoryId);
        }
    }

    /**
     * The generated id is written back onto the incoming object so the later reorder can match it
     * by id. Null share entries are skipped, but a duplicated user id is inserted once per
     * occurrence.
     */
    private void createCategories(List<PromptCategory> toCreate, PromptRequestContext ctx){
        for (PromptCategory category : toCreate) {
            int insertedCategoryId = createCategoryWithOwner(ctx.workspaceId(), category, ctx.workspaceUserId());
            category.setId(insertedCategoryId);
            List<Integer> desiredShares = category.getShares() == null ? List.of() : category.getShares();
            for (Integer sharedWith : desiredShares) {
                if(sharedWith != null){
                    promptsShareRepository.insertShareWithUser(ctx.workspaceUserId(), insertedCategoryId, sharedWith);
                }
            }
        }
    }

    /**
     * Each category's ownership is checked before any change to it; a failure stops the loop and
     * rolls back through the transaction.
     */
    private void updateCategories(List<PromptCategory> toUpdate, PromptRequestContext ctx){
        for (PromptCategory category : toUpdate) {
            if (!Objects.equals(promptsShareRepository.getCategoryOwner(category.getId(), ctx.workspaceId()), ctx.workspaceUserId())) {
                throw new SaveCategoriesException("Attempting to edit a category owned by another user.");
            } else {
                promptCategoriesRepository.updateCategory(ctx.workspaceId(), category, false);

                List<Integer> existingShares = promptsShareRepository
                        .getAllSharedWithIdsForUserAndCategory(category.getId(), ctx.workspaceUserId());

                // Shares are compared as sets. With existing {10, 11} and desired {11, 12}, user
                // 12 is added, user 10 is removed and 11 is left untouched.
                Set<Integer> existingSet = existingShares == null ? Collections.emptySet() : new HashSet<>(existingShares);

                Set<Integer> desiredSet = category.getShares() == null ? Collections.emptySet() :
                        category.getShares().stream()
                                .filter(Objects::nonNull)
                                .collect(Collectors.toSet());

                desiredSet.stream().filter(id -> !existingSet.contains(id))
                        .forEach(id -> promptsShareRepository.insertShareWithUser(ctx.workspaceUserId(), category.getId(), id));

                // Delete shares the user removed (present before but not now)
                existingSet.stream()
                        .filter(id -> !desiredSet.contains(id))
                        .forEach(id -> promptsShareRepository.deleteShareForOwnerAndCategory(ctx.workspaceUserId(), category.getId(), id));
            }
        }
    }

    /**
     * Builds the export from getPromptCategories, so it has the same content and order as the
     * screen. The Intercom event is sent only after the CSV download call returns without
     * throwing.
     */
    @Transactional(readOnly = true)
    public void exportPromptLibrary(HttpServletRequest request, HttpServletResponse response) throws IOException, CSVReportException, SQLException {
        List<PromptCategory> categories = getPromptCategories();
        List<String[]> rows = promptLibraryCsvExporter.convertCategoriesToRows(categories);
        String report = promptLibraryCsvExporter.createReport(rows);

        csvService.downloadCsvAsUtf8(report, "Prompt_Library", request, response);
        intercomService.sendUserEvent(ctx().username(), IntercomEvents.EXPORT_PROMPT_LIBRARY.toString(), new Date());
    }

    @Transactional(readOnly = true)
    public  List<PromptCategoryResponse> getPrompts(DisplayContext displayContext) throws SQLException {
        PromptRequestContext ctx = ctx();
        List<PromptCategory> categories = getPromptCategories();
        // Collectors.toMap throws IllegalStateException if two users share an id; the total user
        // count is passed alongside the map.
        List<WorkspaceUserWithId> allWorkspaceUsers = workspaceUsersRepository.getWorkspaceUsersExcludingUsers(ctx.workspaceId(), List.of());
        Map<Integer, String> userIdToUsernameMap = allWorkspaceUsers.stream()
                .collect(Collectors.toMap(WorkspaceUserWithId::getId, WorkspaceUserWithId::getUsername));
        return PromptCategoryUtil.convertToPromptCategoryResponse(
                categories,
                displayContext,
                userIdToUsernameMap,
                allWorkspaceUsers.size());
    }

    /**
     * combine ORs each flag, so a change in either the system or the owned save counts once.
     */
    private record CategoryChangeSummary(boolean created, boolean updated, boolean deleted) {
        static CategoryChangeSummary combine(CategoryChangeSummary a, CategoryChangeSummary b) {
            return new CategoryChangeSummary(
                    a.created() || b.created(),
                    a.updated() || b.updated(),
                    a.deleted() || b.deleted());
        }
    }
}
