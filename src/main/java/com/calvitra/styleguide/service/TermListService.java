/*
 * Reads and changes a workspace's term lists of each type by combining list rows from
 * TermListRepository, terms from StyleGuideListTermsRepository and guide usage from
 * StyleGuideRepository. Repository writes go through writing or writingId, which turn PostgreSQL
 * unique and foreign key violations into StyleGuideValidationException codes. A per-user edit
 * lock, taken with lockList and released with unlockList, gates changes. saveList requires the
 * caller to hold that lock, while addTerm and deleteList only refuse a lock held by someone else.
 * The mutating methods are transactional with rollback for checked exceptions too. Most of them
 * end with getList, so callers receive the list re-read with its terms and usage.
 */
package com.calvitra.styleguide.service;

import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.dto.TermList;
import com.calvitra.styleguide.dto.TermListGuideRef;
import com.calvitra.styleguide.dto.TermListRequest;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.exception.TermListLockedException;
import com.calvitra.styleguide.exception.TermListNotFoundException;
import com.calvitra.styleguide.repository.StyleGuideListTermsRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.repository.TermListRepository;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jooq.exception.DataAccessException;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages a workspace's term lists — reusable lists of terms of a given type that may be used by
 * several style guides in the workspace.
 *
 * <p>Unique and foreign key violations raised by list writes are mapped to validation exceptions.
 * Edit locks stop another user's list from being changed while they edit it, and deleting a list locks
 * the workspace's style guides before their use of the list is replaced.
 */
@Service
@RequiredArgsConstructor
public class TermListService {

    /**
     * Compared with DataAccessException.sqlState() in constraintViolationOrRethrow to recognise
     * unique violations.
     */
    private static final String POSTGRES_UNIQUE_VIOLATION = "23505";

    /**
     * Also compared with sqlState(). A foreign key failure is always reported as a concurrent
     * change, never as a duplicate name.
     */
    private static final String POSTGRES_FOREIGN_KEY_VIOLATION = "23503";

    /**
     * A unique violation counts as a duplicate name only when the violated constraint's name ends
     * with this suffix. Any other unique violation is treated as a concurrent change.
     */
    private static final String NAME_INDEX_SUFFIX = "_lower_name_unique";

    private final TermListRepository termListRepository;
    private final StyleGuideListTermsRepository styleGuideListTermsRepository;
    private final StyleGuideRepository styleGuideRepository;
    private final TermListValidator termListValidator;
    /**
     * Used only by deleteList, to record that a deleted list's use in guides was replaced.
     */
    private final StyleGuideEditService styleGuideEditService;

    /**
     * Lists the workspace's lists of a type, each with the style guides that use it attached.
     *
     * @param type the type of list
     * @param workspaceId the workspace the lists belong to
     * @return the term lists
     */
    public List<TermList> getLists(StyleGuideListType type, int workspaceId) {
        // The usage of every list of this type is fetched in one call as a map keyed by list id,
        // not once per list.
        List<TermList> lists = termListRepository.findAll(type, workspaceId);
        Map<String, List<TermListGuideRef>> usedBy = styleGuideRepository.findGuidesByList(workspaceId, type);
        // Lists that no guide uses get an empty usedBy instead of null.
        return lists.stream()
                .map(list -> list.toBuilder()
                        .usedBy(usedBy.getOrDefault(list.getId(), List.of()))
                        .build())
                .toList();
    }

    /**
     * Returns a list with its terms and the style guides that use it.
     *
     * @param type the type of list
     * @param workspaceId the workspace the list belongs to
     * @param listId the list to load
     * @return the list with its terms and usage
     * @throws TermListNotFoundException if the list does not exist in the workspace
     */
    public TermList getList(StyleGuideListType type, int workspaceId, int listId) throws TermListNotFoundException {
        // The existence check runs first, so a missing list throws before terms or usage are
        // queried. The int id is turned into a String because the guide lookup keys lists by
        // string id.
        TermList list = requireList(type, workspaceId, listId);
        return list.toBuilder()
                .terms(styleGuideListTermsRepository.findTermListTerms(type, listId))
                .usedBy(styleGuideRepository.findGuidesUsingList(workspaceId, type, String.valueOf(listId)))
                .build();
    }

    /**
     * Creates a list. The list becomes the default list when the workspace has no default list of the type.
     *
     * @param type the type of list
     * @param workspaceId the workspace to create the list in
     * @param request the list to create
     * @param username the user creating the list
     * @return the created list
     * @throws StyleGuideValidationException if the request fails validation
     * @throws TermListNotFoundException if the list no longer exists after creation
     */
    @Transactional(rollbackFor = Exception.class)
    public TermList createList(StyleGuideListType type, int workspaceId, TermListRequest request, String username)
            throws StyleGuideValidationException, TermListNotFoundException {
        // Passing null as the list id means no existing list is exempt from the name check.
        // Validation runs before the insert, so an invalid request writes nothing.
        String name = termListValidator.validateName(type, workspaceId, request.getName(), null);
        List<StyleGuideListTerm> terms = termListValidator.validateTerms(type, termsOf(request));
        // The first list of a type in a workspace becomes its default. Later lists are created as
        // non-default.
        boolean isDefault = !termListRepository.hasDefault(type, workspaceId);

        // The insert goes through writingId, so a name clash caught by the database becomes
        // LIST_DUPLICATE_NAME. The generated id is then used to store the terms.
        int listId = writingId(() -> termListRepository.insert(type, workspaceId, name,
                StringUtils.trimToNull(request.getDescription()), isDefault, username));

        // Terms are written after the insert because they need the new id. Any exception after
        // this point rolls back the insert too, since rollbackFor covers checked exceptions.
        termListRepository.updateTerms(type, listId, terms);
        return getList(type, workspaceId, listId);
    }

    /**
     * Saves an edited list, storing its details and, when the request carries terms, its terms. The list
     * must already exist and must be locked for editing by this user.
     *
     * @param type the type of list
     * @param workspaceId the workspace the list belongs to
     * @param listId the list to save
     * @param request the details, plus whichever terms are being changed
     * @param username the user saving the list
     * @return the saved list with its (possibly updated) terms
     * @throws TermListNotFoundException if the list does not exist in the workspace
     * @throws StyleGuideValidationException if the request fails validation or this user does not hold the
     *         edit lock
     */
    @Transactional(rollbackFor = Exception.class)
    public TermList saveList(StyleGuideListType type, int workspaceId, int listId, TermListRequest request,
            String username) throws StyleGuideValidationException, TermListNotFoundException {
        // Existence is checked before the lock, so a missing list reports not found instead of
        // LIST_LOCK_NOT_HELD.
        requireList(type, workspaceId, listId);
        // An unlocked list is rejected here as well. Only the current holder of the edit lock may
        // save.
        requireLockHeld(type, listId, username);
        // This list's own id is passed, unlike createList's null, so the validator is told which
        // list is being renamed.
        String name = termListValidator.validateName(type, workspaceId, request.getName(), listId);

        // Terms are only replaced when the request carries them.
        if (request.getTerms() != null) {
            // A null terms field leaves the stored terms alone, while an empty list replaces them
            // with none. Terms are written before the details, in the same transaction.
            termListRepository.updateTerms(type, listId, termListValidator.validateTerms(type, request.getTerms()));
        }

        // Wrapped so that a rename hitting the unique name constraint becomes LIST_DUPLICATE_NAME.
        writing(() -> termListRepository.updateDetails(type, listId, name,
                StringUtils.trimToNull(request.getDescription()), username));
        return getList(type, workspaceId, listId);
    }

    /**
     * Adds a term to an existing list and marks the list as updated by the user. The list is left
     * unchanged when it already contains the term.
     *
     * @param type the type of list
     * @param workspaceId the workspace the list belongs to
     * @param listId the list to add the term to
     * @param term the term to add
     * @param username the user adding the term
     * @return the list with its terms
     * @throws TermListNotFoundException if the list does not exist in the workspace
     * @throws StyleGuideValidationException if the terms fail validation
     * @throws TermListLockedException if another user holds the list's edit lock
     */
    @Transactional(rollbackFor = Exception.class)
    public TermList addTerm(StyleGuideListType type, int workspaceId, int listId, String term, String username)
            throws StyleGuideValidationException, TermListNotFoundException, TermListLockedException {
        // Uses the findForNoKeyUpdate lookup, as setDefaultList and deleteList do, instead of the
        // plain find used by the read methods.
        TermList list = requireListForNoKeyUpdate(type, workspaceId, listId);
        // An unlocked list, or one locked by this same user, may take the term. Only another
        // user's lock blocks it.
        requireNotLockedByAnotherUser(list, username);
        List<StyleGuideListTerm> current = styleGuideListTermsRepository.findTermListTerms(type, listId);
        // Whether the term is already present is decided by the validator for this type. The early
        // return skips markUpdated, so a duplicate add records no update.
        if (termListValidator.containsTerm(type, current, term)) {
            return getList(type, workspaceId, listId);
        }
        // The new term is appended after the existing ones with only its text set. The whole
        // combined list is revalidated and stored as a replacement.
        List<StyleGuideListTerm> withAdded = Stream.concat(current.stream(),
                Stream.of(StyleGuideListTerm.builder().term(term).build())).toList();
        termListRepository.updateTerms(type, listId, termListValidator.validateTerms(type, withAdded));
        termListRepository.markUpdated(type, listId, username);
        return getList(type, workspaceId, listId);
    }

    /**
     * Copies an existing list — its terms and its description — into a new list. When no name is given
     * the copy receives a unique one derived from the original.
     *
     * @param type the type of list
     * @param workspaceId the workspace the lists belong to
     * @param listId the list to copy
     * @param name the name for the copy, or blank to generate one from the original
     * @param username the user copying the list
     * @return the new list
     * @throws StyleGuideValidationException if the copied details fail validation
     * @throws TermListNotFoundException if the list to copy does not exist
     */
    @Transactional(rollbackFor = Exception.class)
    public TermList cloneList(StyleGuideListType type, int workspaceId, int listId, String name, String username)
            throws StyleGuideValidationException, TermListNotFoundException {
        // getList loads the source's terms, so the copy carries them. A missing source throws
        // before anything is written.
        TermList source = getList(type, workspaceId, listId);

        // If the user has not named the copy, derive one from the list being copied
        return createList(type, workspaceId, TermListRequest.builder()
                .name(StringUtils.isBlank(name) ? resolveUniqueName(type, workspaceId, source.getName()) : name)
                .description(source.getDescription())
                .terms(source.getTerms())
                .build(), username);
    }

    /**
     * Marks a list as the default list. A list may only be set as the default when it is not the
     * current default.
     *
     * @param type the type of list
     * @param workspaceId the workspace the lists belong to
     * @param listId list to set as the default
     * @return the list set as the default
     * @throws StyleGuideValidationException if the list is already the default
     * @throws TermListNotFoundException if the list does not exist in the workspace
     */
    @Transactional(rollbackFor = Exception.class)
    public TermList setDefaultList(StyleGuideListType type, int workspaceId, int listId)
            throws StyleGuideValidationException, TermListNotFoundException {
        TermList list = requireListForNoKeyUpdate(type, workspaceId, listId);
        // Re-marking the current default is refused with LIST_ALREADY_DEFAULT.
        if (list.isDefaultList()) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_ALREADY_DEFAULT);
        }
        // Goes through writing, so a unique or foreign key violation during setDefault becomes a
        // validation error.
        writing(() -> termListRepository.setDefault(type, workspaceId, listId));
        return getList(type, workspaceId, listId);
    }

    /**
     * Deletes a list. The default list cannot be deleted. When style guides use the list, its use is
     * replaced in those guides and the replacement is recorded for the affected guides.
     *
     * @param type the type of list
     * @param workspaceId the workspace the list belongs to
     * @param listId the list to delete
     * @param replacementListId the list to use instead, required when an affected style guide has no other
     *        list of this type, or null
     * @param username the user deleting the list
     * @throws StyleGuideValidationException if the default list is targeted, a needed replacement is missing,
     *         is the list itself or does not exist in the workspace, or a style guide using this list is
     *         being edited by another user
     * @throws TermListNotFoundException if the list does not exist in the workspace
     * @throws TermListLockedException if another user holds this list's edit lock
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteList(StyleGuideListType type, int workspaceId, int listId, Integer replacementListId,
            String username) throws StyleGuideValidationException, TermListNotFoundException, TermListLockedException {
        TermList list = requireListForNoKeyUpdate(type, workspaceId, listId);
        // The default list is refused before the lock check, so a locked default still reports
        // LIST_DEFAULT_DELETE.
        if (list.isDefaultList()) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_DEFAULT_DELETE);
        }
        requireNotLockedByAnotherUser(list, username);

        // Taken before the guides using the list are read, so the guide lookup, the replacement
        // and the list delete below all run after this call in the same transaction.
        styleGuideRepository.lockWorkspaceGuides(workspaceId);

        // Replacement is only needed if any style guide would be left with zero lists of this type
        List<TermListGuideRef> guides = styleGuideRepository.findGuidesUsingList(workspaceId, type, list.getId());
        // When no guide uses the list it is deleted directly, and replacementListId is ignored.
        if (!guides.isEmpty()) {
            // A replacement is validated only when some guide would have no other list of this
            // type. For example, if guide A uses lists 5 and 7, deleting 5 needs no replacement,
            // and null is passed even if the caller gave one.
            TermList replacement = TermListGuideRef.anyWithoutOtherLists(guides)
                    ? requireValidReplacement(type, workspaceId, listId, replacementListId) : null;
            // Checked after the replacement, so a missing replacement is reported before an
            // editing conflict.
            requireNoGuideBeingEditedByAnother(type, workspaceId, list.getId(), username);
            String replacementId = replacement == null ? null : replacement.getId();
            writing(() -> styleGuideRepository.replaceList(workspaceId, type, list.getId(), replacementId, username));
            // Records the deleted list's name and the replacement's name, or null when none was
            // needed, for every guide found above.
            styleGuideEditService.recordListReplaced(workspaceId, username, type, list.getName(),
                    replacement == null ? null : replacement.getName(), guides);
        }
        // The list row is removed last, after its use in guides has been replaced. A foreign key
        // violation here maps to LIST_CONCURRENT_CHANGE.
        writing(() -> termListRepository.delete(type, listId));
    }

    /**
     * Acquires the list's edit lock for the user.
     *
     * @param type the type of list
     * @param workspaceId the workspace the list belongs to
     * @param listId the list to lock
     * @param username the user editing the list
     * @return the locked list
     * @throws TermListNotFoundException if the list does not exist in the workspace
     * @throws TermListLockedException if the lock could not be acquired
     */
    public TermList lockList(StyleGuideListType type, int workspaceId, int listId, String username)
            throws TermListNotFoundException, TermListLockedException {
        TermList list = requireList(type, workspaceId, listId);
        // When the lock is refused, the holder named in the exception comes from the row read
        // before the lock attempt.
        if (!termListRepository.lock(type, listId, username)) {
            throw new TermListLockedException(list.getLockedBy());
        }
        return getList(type, workspaceId, listId);
    }

    /**
     * Releases the user's hold on the list's edit lock.
     *
     * @param type the type of list
     * @param workspaceId the workspace the list belongs to
     * @param listId the list to unlock
     * @param username the user releasing their hold
     * @throws TermListNotFoundException if the list does not exist in the workspace
     */
    public void unlockList(StyleGuideListType type, int workspaceId, int listId, String username)
            throws TermListNotFoundException {
        requireList(type, workspaceId, listId);
        // Release is keyed by username. What happens when this user does not hold the lock is
        // decided in the repository.
        termListRepository.unlock(type, listId, username);
    }

    /**
     * Resolves a unique name for creating a new list.
     *
     * @param type the type of list
     * @param workspaceId the workspace the lists belong to
     * @param requestedName the desired base name for the new list
     * @return a unique name, suffixing the base name when needed
     */
    public String resolveUniqueName(StyleGuideListType type, int workspaceId, String requestedName) {
        // The name is trimmed, and a blank or null name falls back to the type's label as the
        // base.
        String baseName = StringUtils.defaultIfBlank(StringUtils.trim(requestedName), type.getLabel());
        // Taken names come back lower-cased, so the candidates below are lower-cased with
        // Locale.ROOT for a case-insensitive comparison.
        Set<String> takenNames = termListRepository.findLowerCaseNamesStartingWith(type, workspaceId, baseName);

        String name = baseName;
        int suffix = 1;
        // Each suffix is applied to the base name, not to the previous candidate. For base "Terms"
        // with "terms" and "terms (1)" taken, this tries "Terms" and "Terms (1)" and returns
        // "Terms (2)".
        while (takenNames.contains(name.toLowerCase(Locale.ROOT))) {
            name = "%s (%d)".formatted(baseName, suffix);
            suffix++;
        }
        return name;
    }

    private TermList requireList(StyleGuideListType type, int workspaceId, int listId) throws TermListNotFoundException {
        return termListRepository.find(type, workspaceId, listId)
                .orElseThrow(() -> new TermListNotFoundException(type, listId));
    }

    private TermList requireListForNoKeyUpdate(StyleGuideListType type, int workspaceId, int listId) throws TermListNotFoundException {
        return termListRepository.findForNoKeyUpdate(type, workspaceId, listId)
                .orElseThrow(() -> new TermListNotFoundException(type, listId));
    }

    private TermList requireValidReplacement(StyleGuideListType type, int workspaceId, int listId, Integer replacementListId)
            throws StyleGuideValidationException {
        // A replacement is needed only when called. A null id gives LIST_REPLACEMENT_REQUIRED,
        // while the list itself or an id missing from this workspace and type gives
        // LIST_INVALID_REPLACEMENT.
        if (replacementListId == null) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_REPLACEMENT_REQUIRED);
        }
        // The null check above makes unboxing the Integer here safe.
        if (replacementListId == listId) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_INVALID_REPLACEMENT);
        }
        return termListRepository.find(type, workspaceId, replacementListId)
                .orElseThrow(() -> new StyleGuideValidationException(StyleGuideErrorCode.LIST_INVALID_REPLACEMENT));
    }

    /** Requires that the given user holds this list's edit lock. */
    private void requireLockHeld(StyleGuideListType type, int listId, String username)
            throws StyleGuideValidationException {
        if (!termListRepository.isLockedBy(type, listId, username)) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_LOCK_NOT_HELD);
        }
    }

    /**
     * Runs a list write, mapping a violation of the list's unique name constraint to
     * {@link StyleGuideErrorCode#LIST_DUPLICATE_NAME} and other unique or foreign key violations to
     * {@link StyleGuideErrorCode#LIST_CONCURRENT_CHANGE}.
     */
    private static void writing(Runnable write) throws StyleGuideValidationException {
        // Adapts a write without a result to writingId by returning 0, so both share one mapping
        // of constraint violations.
        writingId(() -> {
            write.run();
            return 0;
        });
    }

    /**
     * Runs a list write that returns a generated id, mapping a violation of the list's unique name
     * constraint to {@link StyleGuideErrorCode#LIST_DUPLICATE_NAME} and other unique or foreign key
     * violations to {@link StyleGuideErrorCode#LIST_CONCURRENT_CHANGE}.
     */
    private static int writingId(IntSupplier write) throws StyleGuideValidationException {
        // Only DataAccessException is intercepted. Other runtime exceptions pass through
        // unchanged.
        try {
            return write.getAsInt();
        } catch (DataAccessException e) {
            // The helper either returns the validation exception to throw or rethrows the original
            // exception itself.
            throw constraintViolationOrRethrow(e);
        }
    }

    private static StyleGuideValidationException constraintViolationOrRethrow(DataAccessException e) {
        // The duplicate-name case is tested first. A unique violation on any other constraint
        // falls through to LIST_CONCURRENT_CHANGE.
        if (POSTGRES_UNIQUE_VIOLATION.equals(e.sqlState())
                && violatedConstraint(e).endsWith(NAME_INDEX_SUFFIX)) {
            return new StyleGuideValidationException(StyleGuideErrorCode.LIST_DUPLICATE_NAME);
        }
        if (POSTGRES_UNIQUE_VIOLATION.equals(e.sqlState()) || POSTGRES_FOREIGN_KEY_VIOLATION.equals(e.sqlState())) {
            return new StyleGuideValidationException(StyleGuideErrorCode.LIST_CONCURRENT_CHANGE);
        }
        // Any other SQL state rethrows the original DataAccessException, which is unchecked, so no
        // mapping is applied.
        throw e;
    }

    private static String violatedConstraint(DataAccessException e) {
        // The constraint name comes from the PostgreSQL driver's server error. A missing cause,
        // message or constraint gives "", which never ends with the suffix.
        PSQLException cause = e.getCause(PSQLException.class);
        ServerErrorMessage serverError = cause == null ? null : cause.getServerErrorMessage();
        return serverError == null ? "" : StringUtils.defaultString(serverError.getConstraint());
    }

    private void requireNoGuideBeingEditedByAnother(StyleGuideListType type, int workspaceId, String listId,
            String username) throws StyleGuideValidationException {
        // Blocks the delete when a guide using this list is held for editing by a user other than
        // the caller.
        if (styleGuideRepository.isListUsedByGuideLockedByAnother(workspaceId, type, listId, username)) {
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_USED_BY_GUIDE_BEING_EDITED);
        }
    }

    /**
     * Rejects modifying a list another user holds for editing.
     */
    private static void requireNotLockedByAnotherUser(TermList list, String username)
            throws TermListLockedException {
        // A null holder means the list is unlocked. The comparison is exact, so differently cased
        // usernames count as different users.
        if (list.getLockedBy() != null && !Objects.equals(list.getLockedBy(), username)) {
            throw new TermListLockedException(list.getLockedBy());
        }
    }

    private static List<StyleGuideListTerm> termsOf(TermListRequest request) {
        // A request without terms creates an empty list instead of failing on null.
        return Objects.requireNonNullElse(request.getTerms(), List.of());
    }
}
