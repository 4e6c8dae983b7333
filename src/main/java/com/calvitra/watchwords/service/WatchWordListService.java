/*
 * Manages a workspace's watchword lists: listing languages, creating, reading, updating, locking,
 * choosing the default and deleting lists, while keeping their category type links and style guide
 * references consistent. Reads go through the list repository and are then enriched by
 * attachTypes, which batch-loads category types, and by style guide lookups that fill the usedBy
 * field. Writes check the name first, make it unique among the workspace's lists, persist the row
 * and then sync the type link rows. They re-read the types and record an activity event last.
 * Deletion locks the workspace's style guides first, then moves any guides off the list, and only
 * then removes its type links and the row itself.
 */
package com.calvitra.watchwords.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.exception.LockingException;
import com.calvitra.styleguide.dto.TermListGuideRef;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.service.StyleGuideEditService;
import com.calvitra.watchwords.dto.CreateWatchWordListRequest;
import com.calvitra.watchwords.dto.LanguageResponse;
import com.calvitra.watchwords.dto.UpdateWatchWordListRequest;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.enums.LanguageEnum;
import com.calvitra.watchwords.repository.WatchWordListRepository;
import com.calvitra.watchwords.repository.WatchwordListCategoriesListRepository;
import com.calvitra.watchwords.repository.WatchwordListCategoriesRepository;
import com.calvitra.watchwords.util.WatchWordUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class WatchWordListService {

    /**
     * The %s in this and the unlock message is filled with the username that currently holds the
     * lock, taken from the list's lockedBy value.
     */
    static final String LOCK_FAILURE_ALREADY_LOCKED = "You cannot edit this list as %s is currently editing it";
    static final String UNLOCK_FAILURE_NOT_OWNER = "You cannot unlock this list as %s is currently editing it";
    static final String SET_DEFAULT_FAILURE_ALREADY_DEFAULT = "This Watchword List is already set as your default.";
    static final String DELETE_FAILURE_DEFAULT_LIST = "This Watchword List is currently set as your default. You need to set a different Watchword List as the default first, then try again.";
    static final String DELETE_FAILURE_REPLACEMENT_REQUIRED = "Choose the Watchword List the style guides using this list should use instead.";
    static final String DELETE_FAILURE_INVALID_REPLACEMENT = "The chosen replacement Watchword List no longer exists. Refresh the page and try again.";
    static final String DELETE_FAILURE_GUIDE_BEING_EDITED = "A style guide using this Watchword List is being edited. Try again once it has been saved.";
    static final String DELETE_FAILURE_LOCKED = "You cannot complete this action, as the Watchword List is locked by another user.";
    public static final String WATCHWORD_LIST_VALIDATION_NAME_CONTAINS_INVALID_CHARACTERS =
            "Failed - There are invalid character(s) in your Watchword list name. "
                    + "Can only contain alphanumeric characters and the following special characters &()+-.";
    /**
     * Used with String.matches, so the whole name must consist of characters from this class, and
     * an empty name fails because the class needs at least one match.
     */
    public static final String WATCH_WORD_LIST_NAME = "[\\w &()+.-]+";

    private final WatchWordListRepository watchWordListRepository;
    private final WatchwordListCategoriesListRepository watchwordListCategoriesListRepository;
    private final WatchwordListCategoriesRepository watchwordListCategoriesRepository;
    private final ActivityLogService activityLogService;
    private final StyleGuideRepository styleGuideRepository;
    private final StyleGuideEditService styleGuideEditService;

    /**
     * The All constant is left out of the result, and underscores in a constant's name become
     * spaces, so a constant named A_B is shown as "A B" with its getValue() as the code.
     */
    public List<LanguageResponse> getLanguages() {
        return Arrays.stream(LanguageEnum.values())
                .filter(lang -> lang != LanguageEnum.All)
                .map(lang -> LanguageResponse.builder()
                        .name(lang.name().replace('_', ' '))
                        .code(lang.getValue())
                        .build())
                .collect(Collectors.toList());
    }

    public List<WatchWordListResponse> getWatchWordLists(int workspaceId, String username) {
        List<WatchWordListResponse> lists =
                watchWordListRepository.getWatchWordListsByWorkspaceId(workspaceId, username);
        attachTypes(lists);
        // A single lookup returns every watchword-type guide reference in the workspace, keyed by
        // the list id as a string, which is why each list's id goes through String.valueOf before
        // the lookup; lists no guide uses get an empty list instead of null.
        Map<String, List<TermListGuideRef>> usedBy =
                styleGuideRepository.findGuidesByList(workspaceId, StyleGuideListType.WATCHWORD);
        lists.forEach(list -> list.setUsedBy(
                usedBy.getOrDefault(String.valueOf(list.getId()), List.of())));
        return lists;
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back too, so the list row, its
     * type links and the activity record commit together or not at all.
     */
    @Transactional(rollbackFor = Exception.class)
    public WatchWordListResponse createWatchWordList(int workspaceId, String username, CreateWatchWordListRequest request) {
        // The raw submitted name is checked before any renaming, so a rejected name never reaches
        // the repository.
        validateWatchWordListName(request.getName());
        List<WatchWordListResponse> existingWatchWordLists =
                watchWordListRepository.getWatchWordListsByWorkspaceId(workspaceId, username);
        // null is passed as the list id here, where update passes the edited list's own id. The
        // name stored and logged is the resolved one, not the submitted one.
        request.setName(WatchWordUtils.resolveUniqueWatchWordListName(request.getName(), null, existingWatchWordLists));
        WatchWordListResponse response = watchWordListRepository.createWatchWordList(workspaceId, username, request);

        // Persist junction rows for any types provided at create time
        if (request.getTypes() != null && !request.getTypes().isEmpty()) {
            // Type links are written only when at least one type was submitted; the new list's
            // internal id from the created row is what the link rows reference.
            List<UUID> typeIds = request.getTypes().stream()
                    .map(WatchWordListResponse.WatchWordListType::getId)
                    .toList();
            persistTypeLinks(workspaceId, response.getInternalId(), typeIds);
        }

        // Types are reloaded from the link table instead of copied from the request, so submitted
        // types that did not resolve to a category do not appear in the response.
        attachTypes(List.of(response));

        activityLogService.record(ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.CONFIG).subArea(SubArea.WATCHWORDS).action(ActionType.CREATE)
                .entity(ActivityEntityType.WATCHWORD, response.getId())
                .describedAs(ActivityEventDescription.CONFIG_WATCHWORDS_CREATE, request.getName())
                .build());

        return response;
    }

    public WatchWordListResponse getWatchWordList(int workspaceId, String username, UUID id) {
        WatchWordListResponse response = watchWordListRepository.getWatchWordListById(workspaceId, username, id);
        attachTypes(List.of(response));
        // A single list gets its usedBy value from a per-list lookup, unlike getWatchWordLists,
        // which maps guides for the whole workspace in one call.
        response.setUsedBy(findGuidesUsing(workspaceId, id));
        return response;
    }

    @Transactional(rollbackFor = Exception.class)
    public WatchWordListResponse updateWatchWordList(int workspaceId, String username, UUID id, UpdateWatchWordListRequest request) {
        validateWatchWordListName(request.getName());
        List<WatchWordListResponse> existingWatchWordLists =
                watchWordListRepository.getWatchWordListsByWorkspaceId(workspaceId, username);
        request.setName(WatchWordUtils.resolveUniqueWatchWordListName(request.getName(), id, existingWatchWordLists));
        WatchWordListResponse response = watchWordListRepository.updateWatchWordList(workspaceId, username, id, request);

        // Sync junction rows — delete old ones, insert new ones
        if (request.getTypes() != null) {
            List<UUID> typeIds = request.getTypes().stream()
                    .map(WatchWordListResponse.WatchWordListType::getId)
                    .toList();
            syncTypeLinks(workspaceId, response.getInternalId(), typeIds);
        }

        // Re-attach types to the response from the junction table (authoritative)
        attachTypes(List.of(response));

        activityLogService.record(ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.CONFIG).subArea(SubArea.WATCHWORDS).action(ActionType.UPDATE)
                .entity(ActivityEntityType.WATCHWORD, id)
                .describedAs(ActivityEventDescription.CONFIG_WATCHWORDS_UPDATE, request.getName())
                .build());

        return response;
    }

    @Transactional(rollbackFor = Exception.class)
    public WatchWordListResponse setDefaultWatchWordList(int workspaceId, String username, UUID id) {
        WatchWordListResponse current = watchWordListRepository.getWatchWordListById(workspaceId, username, id);
        // Setting the list that is already the default is rejected as a bad request instead of
        // being treated as a no-op.
        if (current.isDefaultList()) {
            throw new GenericBadRequestException(SET_DEFAULT_FAILURE_ALREADY_DEFAULT);
        }
        watchWordListRepository.setDefaultWatchWordList(workspaceId, id);
        // The list is read again after the update so the returned default flag reflects the change
        // just made.
        WatchWordListResponse response = watchWordListRepository.getWatchWordListById(workspaceId, username, id);
        attachTypes(List.of(response));
        return response;
    }

    /**
     * Locking is idempotent for the holder: if the caller already holds the lock nothing is
     * written, and if another user holds it the call fails with that user's name.
     */
    public void lockWatchWordList(int workspaceId, String username, UUID id) throws LockingException, SQLException {
        WatchWordListResponse current = watchWordListRepository.getWatchWordListById(workspaceId, username, id);
        String lockedBy = current.getLockedBy();
        if (lockedBy != null) {
            if (lockedBy.equals(username)) {
                return;
            }
            throw new LockingException(String.format(LOCK_FAILURE_ALREADY_LOCKED, lockedBy));
        }
        watchWordListRepository.updateLock(workspaceId, id, true, username);
    }

    /**
     * Unlocking an unlocked list does nothing; only the user named in lockedBy may clear the lock.
     */
    public void unlockWatchWordList(int workspaceId, String username, UUID id) throws LockingException, SQLException {
        WatchWordListResponse current = watchWordListRepository.getWatchWordListById(workspaceId, username, id);
        String lockedBy = current.getLockedBy();
        if (lockedBy == null) {
            return;
        }
        if (!lockedBy.equals(username)) {
            throw new LockingException(String.format(UNLOCK_FAILURE_NOT_OWNER, lockedBy));
        }
        watchWordListRepository.updateLock(workspaceId, id, false, username);
    }

    public void updateAllLocksForUser(boolean lock, String username) throws SQLException {
        watchWordListRepository.updateAllLocksForUser(lock, username);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteWatchWordList(int workspaceId, String username, UUID id, UUID replacementId)
            throws LockingException, SQLException {
        WatchWordListResponse current = watchWordListRepository.getWatchWordListById(workspaceId, username, id);

        // Checks run in this order: the default list can never be deleted, and otherwise a lock
        // held by someone else blocks deletion, while a lock held by the caller does not.
        if (current.isDefaultList()) {
            throw new GenericBadRequestException(DELETE_FAILURE_DEFAULT_LIST);
        }
        if (current.getLockedBy() != null && !current.getLockedBy().equals(username)) {
            throw new LockingException(DELETE_FAILURE_LOCKED);
        }

        // Style guides are locked before the guides using this list are read, so the lookup and
        // any replacement that follows run under that lock inside this transaction.
        styleGuideRepository.lockWorkspaceGuides(workspaceId);
        List<TermListGuideRef> guides = findGuidesUsing(workspaceId, id);

        if (!guides.isEmpty()) {
            removeFromStyleGuides(workspaceId, username, id, current.getName(), replacementId, guides);
        }

        // Category links are removed before the list row they reference, and the activity event
        // uses the name read before deletion.
        watchwordListCategoriesListRepository.deleteLinksByListId(current.getInternalId());
        watchWordListRepository.deleteWatchWordList(workspaceId, id);

        activityLogService.record(ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.CONFIG).subArea(SubArea.WATCHWORDS).action(ActionType.DELETE)
                .entity(ActivityEntityType.WATCHWORD, id)
                .describedAs(ActivityEventDescription.CONFIG_WATCHWORDS_DELETE, current.getName())
                .build());
    }

    private void removeFromStyleGuides(int workspaceId, String username, UUID id, String listName, UUID replacementId,
                                       List<TermListGuideRef> guides) throws LockingException {
        // A replacement list is demanded only if some guide would otherwise have no watchword list
        // left. If every guide also uses another list, the reference is just dropped, so
        // replaceList receives null.
        boolean needsReplacement = TermListGuideRef.anyWithoutOtherLists(guides);
        // The replacement is checked before the guide edit-lock check, so a missing or invalid
        // replacement is reported even when a guide is also being edited.
        String replacementName = needsReplacement
                ? requireValidReplacement(workspaceId, id, replacementId) : null;
        if (styleGuideRepository.isListUsedByGuideLockedByAnother(
                workspaceId, StyleGuideListType.WATCHWORD, id.toString(), username)) {
            throw new LockingException(DELETE_FAILURE_GUIDE_BEING_EDITED);
        }
        styleGuideRepository.replaceList(workspaceId, StyleGuideListType.WATCHWORD, id.toString(),
                needsReplacement ? replacementId.toString() : null, username);
        // The resolved replacement name, or null when none was needed, is passed with the deleted
        // list's name and the affected guides for the style guide change record.
        styleGuideEditService.recordListReplaced(workspaceId, username, StyleGuideListType.WATCHWORD,
                listName, replacementName, guides);
    }

    private List<TermListGuideRef> findGuidesUsing(int workspaceId, UUID id) {
        return styleGuideRepository.findGuidesUsingList(workspaceId, StyleGuideListType.WATCHWORD, id.toString());
    }

    /**
     * Returns the replacement's name for the change record. A null id, the list being deleted, or
     * an id the repository cannot find all fail as bad requests before any guide is changed.
     */
    private String requireValidReplacement(int workspaceId, UUID id, UUID replacementId) {
        if (replacementId == null) {
            throw new GenericBadRequestException(DELETE_FAILURE_REPLACEMENT_REQUIRED);
        }
        if (replacementId.equals(id)) {
            throw new GenericBadRequestException(DELETE_FAILURE_INVALID_REPLACEMENT);
        }
        return watchWordListRepository.findName(workspaceId, replacementId)
                .orElseThrow(() -> new GenericBadRequestException(DELETE_FAILURE_INVALID_REPLACEMENT));
    }

    /**
     * All lists are enriched from one batched query keyed by internal id, and a list with no
     * category links gets an empty list instead of null.
     */
    private void attachTypes(List<WatchWordListResponse> lists) {
        List<Integer> internalIds = lists.stream()
                .map(WatchWordListResponse::getInternalId)
                .toList();
        Map<Integer, List<WatchWordListResponse.WatchWordListType>> typesByListId =
                watchwordListCategoriesListRepository.getCategoriesByWatchWordListIds(internalIds);
        lists.forEach(r -> r.setTypes(typesByListId.getOrDefault(r.getInternalId(), List.of())));
    }

    /**
     * Submitted type UUIDs are resolved to internal category ids within the workspace, and one
     * link is created per value in the returned map.
     */
    private void persistTypeLinks(int workspaceId, int listInternalId, List<UUID> typeIds) {
        Map<UUID, Integer> uuidToInternalId =
                watchwordListCategoriesRepository.findInternalIdsByUuids(workspaceId, typeIds);
        uuidToInternalId.values().forEach(catId ->
                watchwordListCategoriesListRepository.persistNewLink(catId, listInternalId));
    }

    /**
     * Brings the link rows to match the submitted set by diffing the two: with current links [1,
     * 2] and submitted types resolving to {2, 3}, a link for 3 is added, the one for 1 is deleted,
     * and 2 is left untouched.
     */
    private void syncTypeLinks(int workspaceId, int listInternalId, List<UUID> submittedTypeIds) {
        // Current internal category IDs linked to this list
        List<Integer> current = watchwordListCategoriesListRepository.getCategoryInternalIdsByListInternalId(listInternalId);

        // Resolve submitted UUIDs to internal IDs
        Set<Integer> submittedInternalIds;
        // An empty submission skips the id lookup, so every current link falls into the delete
        // step below.
        if (submittedTypeIds.isEmpty()) {
            submittedInternalIds = Set.of();
        } else {
            submittedInternalIds = new HashSet<>(
                    watchwordListCategoriesRepository.findInternalIdsByUuids(workspaceId, submittedTypeIds).values()
            );
        }

        // Add links that are new
        submittedInternalIds.stream()
                .filter(catId -> !current.contains(catId))
                .forEach(catId -> watchwordListCategoriesListRepository.persistNewLink(catId, listInternalId));

        // Remove links that are no longer present
        current.stream()
                .filter(catId -> !submittedInternalIds.contains(catId))
                .forEach(catId -> watchwordListCategoriesListRepository.deleteLink(catId, listInternalId));
    }

    /**
     * Rejects a name that does not fully match WATCH_WORD_LIST_NAME with a bad request; create and
     * update both call it before touching the repository.
     */
    private void validateWatchWordListName(String watchWordListName){
        if (!watchWordListName.matches(WATCH_WORD_LIST_NAME)) {
            throw new GenericBadRequestException(WATCHWORD_LIST_VALIDATION_NAME_CONTAINS_INVALID_CHARACTERS);
        }
    }
}
