/*
 * Backs the settings page for a workspace's requirement types. getTypes gathers active types,
 * usage counts, creators' display names and the lock holder into one response, and updateTypes
 * applies a batch of adds, changes and deletes. updateTypes keeps a fixed order: check the edit
 * lock, normalise names and colours, then validate everything against the active rows read at the
 * start. Only then does it write deletes, renames, recolours and adds, and it re-reads through
 * getTypes at the end. The edit lock lives on the type rows themselves (locked flag plus
 * updatedBy), which updateLock sets and updateTypes checks.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.documentstore.db.tables.pojos.RequirementType;
import com.calvitra.documentstore.db.tables.records.UsersRecord;
import com.calvitra.exception.LockingException;
import com.calvitra.proposaloutline.dto.RequirementTypeDto;
import com.calvitra.proposaloutline.dto.RequirementTypesResponse;
import com.calvitra.proposaloutline.dto.RequirementTypesUpdateRequest;
import com.calvitra.proposaloutline.exception.RequirementTypeErrorCode;
import com.calvitra.proposaloutline.exception.RequirementTypeNotFoundException;
import com.calvitra.proposaloutline.exception.RequirementTypeValidationException;
import com.calvitra.proposaloutline.repository.RequirementTypeRepository;
import com.calvitra.settings.service.RenamePlan;
import com.calvitra.settings.service.SettingsService;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jooq.exception.DataAccessException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for the workspace-level requirement-type palette: reading it back with usage counts,
 * and applying an edit of it as one all-or-nothing commit.
 *
 * <h3>A commit either lands whole or not at all</h3>
 * {@link #updateTypes} checks the whole edit before touching anything: a replacement naming a deleted
 * type, a delete with no replacement while requirements still file under it, a colour outside the
 * palette, a rename onto a name that already exists — any one of them fails the call before the first
 * write, and the transaction rolls back anything that fails later.
 *
 * <h3>Deleting resolves onto something that exists</h3>
 * A delete with a replacement folds the type's requirements into the replacement and archives the type
 * as merged into it ({@link RequirementTypeRepository#archive}), so a later lookup of the deleted name
 * follows the merge to the replacement.
 */
@Service
public class RequirementTypeSettingsService extends SettingsService {

    /** Postgres's unique-violation SQLSTATE. */
    private static final String POSTGRES_UNIQUE_VIOLATION = "23505";

    /** Shown when a save arrives after the user's edit lock has gone. */
    static final String EDIT_SESSION_ENDED_MESSAGE = "Your edit session has ended, so these changes weren't saved. "
        + "Cancel Edit, then select Edit to start again from the latest requirement types.";

    /** What a type with no requirements or outlines filing under it shows. */
    private static final RequirementTypeRepository.Usage UNUSED =
        new RequirementTypeRepository.Usage(0, 0);

    /** Types without a creator (the defaults) first, then creation order by id. */
    private static final Comparator<RequirementType> VISI_FIRST_THEN_CREATION_ORDER =
        Comparator.<RequirementType>comparingInt(type -> type.getCreatedBy() != null ? 1 : 0)
            .thenComparing(RequirementType::getId);

    /**
     * Used for every read and write of the type rows.
     */
    private final RequirementTypeRepository repository;
    /**
     * Used only to turn creator logins into display names.
     */
    private final UserRepository userRepository;

    /**
     * The qualifier selects the UserRepository bean registered under that name.
     * contextManagerService is handed straight to SettingsService.
     */
    public RequirementTypeSettingsService(RequirementTypeRepository repository,
                                          @Qualifier("CommonUserRepository") UserRepository userRepository,
                                          ContextManagerService contextManagerService) {
        super(contextManagerService);
        this.repository = repository;
        this.userRepository = userRepository;
    }

    /**
     * All live types with how much each is used, plus whether the list is locked for editing and by whom.
     */
    public RequirementTypesResponse getTypes(int workspaceId) throws SQLException {
        // Creation order, with the creator-less defaults first. The stable sort keeps creation order
        // within each group.
        List<RequirementType> types = repository.findActiveByWorkspace(workspaceId).stream()
            .sorted(VISI_FIRST_THEN_CREATION_ORDER)
            .toList();
        // Keyed by type id; a type missing from the map is shown as UNUSED, with zero requirements
        // and zero outlines.
        Map<Integer, RequirementTypeRepository.Usage> usageById = repository.activeUsageCounts(workspaceId);
        // The stored login username is turned into a display name, resolved in one query however many
        // types there are.
        Map<String, String> displayNameByKey = displayNamesOf(types);
        List<RequirementTypeDto> dtos = types.stream()
            .map(type -> toDto(type, usageById.getOrDefault(type.getId(), UNUSED), displayNameByKey))
            .toList();
        // The lock holder is surfaced so the page opens read-only rather than first finding out through
        // a failed save that someone else is editing.
        Optional<RequirementType> lockRow = types.stream()
            .filter(type -> Boolean.TRUE.equals(type.getLocked()))
            .findFirst();
        // The locked flag is true when any active type is locked, but only the first locked row's
        // updatedBy is reported as the holder.
        return new RequirementTypesResponse(dtos, lockRow.isPresent(),
            lockRow.map(RequirementType::getUpdatedBy).orElse(null));
    }

    /**
     * Applies an edit to the workspace's requirement types, all-or-nothing, and returns the library as
     * the commit left it.
     *
     * <p>Requires the edit lock be held by {@code username}, the same lock {@link #updateLock} takes. A
     * save is refused when another user holds the lock, and when the lock has left {@code username}.
     */
    @Transactional(rollbackFor = {SQLException.class, RequirementTypeValidationException.class,
        RequirementTypeNotFoundException.class, LockingException.class})
    public RequirementTypesResponse updateTypes(int workspaceId, String username,
                                                RequirementTypesUpdateRequest request)
        throws RequirementTypeValidationException, RequirementTypeNotFoundException, SQLException, LockingException {

        // rollbackFor names checked exceptions because Spring by default rolls back only on
        // unchecked ones, so without it a checked failure after a write would commit that write.
        // These active rows are the snapshot that every validation and every rename or recolour
        // comparison works from.
        List<RequirementType> existing = repository.findActiveByWorkspace(workspaceId);
        // The lock is checked before any normalisation or validation, so a user without the lock
        // gets the locking error even when the edit is also invalid.
        requireLockHeldBy(username, existing);
        // byId holds only active types, so an id belonging to an archived type fails requireActive
        // as not found.
        Map<Integer, RequirementType> byId = existing.stream()
            .collect(Collectors.toMap(RequirementType::getId, Function.identity()));
        // Normalise first, so validation and application see one set of shapes: names trimmed, colours
        // mapped onto their palette spelling (or null when off-palette).
        List<RequirementTypesUpdateRequest.NewType> adds = request.adds().stream()
            .map(add -> new RequirementTypesUpdateRequest.NewType(trim(add.name()), paletteColour(add.colour())))
            .toList();
        // Update names are trimmed but not run through canonicalName, so "error" is saved as
        // typed, unlike a type the resolver creates.
        List<RequirementTypesUpdateRequest.ChangedType> updates = request.updates().stream()
            .map(update -> new RequirementTypesUpdateRequest.ChangedType(
                update.id(), trim(update.name()), paletteColour(update.colour())))
            .toList();
        // Deletes pass through untouched; their ids are checked in validateDeletes.
        List<RequirementTypesUpdateRequest.DeletedType> deletes = request.deletes();

        // Names from both adds and updates are checked together; a null name trims to null and
        // fails as blank.
        validateNames(Stream.concat(adds.stream().map(RequirementTypesUpdateRequest.NewType::name),
            updates.stream().map(RequirementTypesUpdateRequest.ChangedType::name)).toList());
        // After paletteColour, null stands for both an off-palette and a missing colour, so a
        // single null check covers both cases.
        validateColours(Stream.concat(adds.stream().map(RequirementTypesUpdateRequest.NewType::colour),
            updates.stream().map(RequirementTypesUpdateRequest.ChangedType::colour)).toList());
        // Must run before validateDeletes and the apply steps, which call byId.get(update.id())
        // and rely on it being present.
        validateAllExist(updates, byId);
        // Usage is read once, before any write, so the delete checks see the counts as they stood
        // before this edit.
        Map<Integer, RequirementTypeRepository.Usage> usageById =
            repository.activeUsageCounts(workspaceId);
        validateDeletes(deletes, updates, byId, usageById);
        // Runs last because it relies on ids that earlier checks have already confirmed as active.
        validateNoDuplicateNames(adds, updates, deletes, byId);

        try {
            // Deletes run first so a deleted type's row is already archived when renames run. A
            // rename onto that name then finds it through findArchivedByName and folds it in;
            // validateNoDuplicateNames already treats deleted names as free.
            applyDeletes(workspaceId, username, deletes);
            // Renames get a map without the deleted types, so their names are not offered to the
            // ordering as still held.
            applyRenames(workspaceId, username, updates, withoutDeleted(byId, deletes));
            applyRecolours(workspaceId, username, updates, byId);
            // Adds run last, after renames have moved off their old names, so an add may reuse a
            // name that a rename in the same request just released.
            applyAdds(workspaceId, username, adds);
        } catch (DataAccessException duplicateNameEscape) {
            // Validation saw the names as free at request time; a concurrent commit can take one of them
            // before this transaction writes, and the unique index stops the write.
            throw asDuplicateName(duplicateNameEscape);
        }
        // Re-read inside the same transaction, so the response shows this commit's writes.
        return getTypes(workspaceId);
    }

    /**
     * Acquires or releases the edit lock for a user across the workspace's active types, on each type
     * the lock rules allow.
     */
    @Transactional(rollbackFor = {SQLException.class, LockingException.class})
    public void updateLock(int workspaceId, String username, boolean lock) throws LockingException {
        // Only active types carry the lock.
        List<RequirementType> active = repository.findActiveByWorkspace(workspaceId);
        for (RequirementType type : active) {
            // A type whose updatedBy is null is passed to canUpdateLock with an empty owner.
            String owner = Objects.requireNonNullElse(type.getUpdatedBy(), "");
            // Rows that canUpdateLock rejects are skipped without failing the call, so the lock
            // can end up set on only some types.
            if (canUpdateLock(Boolean.TRUE.equals(type.getLocked()), lock, owner)) {
                repository.updateLockForItem(workspaceId, type.getId(), lock, username);
            }
        }
    }

    /**
     * Refuses a save while another user holds the edit lock, or when {@code username} no longer holds
     * it. An empty list has nothing to lock, so it always passes the second check.
     */
    private static void requireLockHeldBy(String username, List<RequirementType> active) throws LockingException {
        // Example: if type A is locked with updatedBy "ann" and username is "bob", ann is found
        // and the save is refused. A locked row whose updatedBy is null is not counted as another
        // holder.
        Optional<String> otherHolder = active.stream()
            .filter(type -> Boolean.TRUE.equals(type.getLocked()))
            .map(RequirementType::getUpdatedBy)
            .filter(holder -> holder != null && !holder.equals(username))
            .findFirst();
        if (otherHolder.isPresent()) {
            throw new LockingException(String.format("You can not edit this list as %s is currently editing it",
                otherHolder.get()));
        }
        // A single locked row held by username is enough. A non-empty list with no row locked by
        // username, for instance after the lock was released, is refused with
        // EDIT_SESSION_ENDED_MESSAGE.
        boolean holdsTheLock = active.isEmpty() || active.stream()
            .anyMatch(type -> Boolean.TRUE.equals(type.getLocked()) && username.equals(type.getUpdatedBy()));
        if (!holdsTheLock) {
            throw new LockingException(EDIT_SESSION_ENDED_MESSAGE);
        }
    }

    /**
     * Applies {@code lock} to every requirement-type lock held by {@code username}, across all workspaces.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void updateAllLocksForUser(boolean lock, String username) {
        // A single repository call covers every workspace, with no per-type lock rules applied.
        repository.updateAllLocksForUser(lock, username);
    }

    private RequirementTypeDto toDto(RequirementType type,
                                     RequirementTypeRepository.Usage usage,
                                     Map<String, String> displayNameByKey) {
        // Defaults with a null creator get null for both the login and the display name.
        String createdBy = type.getCreatedBy();
        // The display name is looked up under the normalised login, so case or surrounding spaces
        // in the stamped login still match. A creator with no user record gets a null display
        // name.
        return new RequirementTypeDto(
            type.getId(), type.getName(), type.getColour(),
            createdBy, createdBy == null ? null : displayNameByKey.get(normalise(createdBy)),
            // ISO-8601 text.
            type.getCreatedAt().toInstant().toString(),
            usage.requirements(), usage.outlines());
    }

    /**
     * Resolves each distinct stamped login to a printable name — "first last", or the login itself when
     * the user has no name on record. A login with no user record gets no entry. The lookup is one query
     * regardless of how many types the library holds.
     */
    private Map<String, String> displayNamesOf(List<RequirementType> types) throws SQLException {
        // distinct ensures each login is requested only once, however many types it created.
        List<String> creators = types.stream()
            .map(RequirementType::getCreatedBy)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        // With no creators there is no query at all, and the empty map is only ever read through
        // get.
        if (creators.isEmpty()) return Map.of();
        // If two user records' logins normalise to the same key, the merge function keeps the
        // first.
        return userRepository.getUsersFromUsernames(creators).stream()
            .collect(Collectors.toMap(user -> normalise(user.getUserName()),
                this::displayNameOf, (first, second) -> first));
    }

    private String displayNameOf(UsersRecord user) {
        // For example, first name " Ann " and a null last name give "Ann"; when both are blank the
        // login is returned instead.
        String fullName = Stream.of(user.getFirstName(), user.getLastName())
            .filter(StringUtils::isNotBlank)
            .map(String::trim)
            .collect(Collectors.joining(" "));
        return fullName.isEmpty() ? user.getUserName() : fullName;
    }

    /**
     * Names are checked after trimming, against the resolver's limit, so an over-long submitted
     * name is refused here rather than clipped as the resolver would clip it.
     */
    private void validateNames(List<String> names) throws RequirementTypeValidationException {
        for (String name : names) {
            if (StringUtils.isBlank(name)) {
                throw new RequirementTypeValidationException(RequirementTypeErrorCode.BLANK_NAME,
                    "One or more submitted names are blank");
            }
            // A 101-character name fails with NAME_TOO_LONG, using the name itself as the message.
            if (name.length() > RequirementTypeResolver.MAX_NAME_LENGTH) {
                throw new RequirementTypeValidationException(
                    RequirementTypeErrorCode.NAME_TOO_LONG, name);
            }
        }
    }

    private void validateColours(List<String> colours) throws RequirementTypeValidationException {
        // A single null anywhere among adds or updates refuses the whole batch.
        if (colours.stream().anyMatch(Objects::isNull)) {
            throw new RequirementTypeValidationException(RequirementTypeErrorCode.INVALID_COLOUR,
                "One or more submitted colours are not in the palette");
        }
    }

    /**
     * Canonicalises a palette colour: the exact palette hex, or null when the value is off-palette (or
     * absent). Case is ignored, but anything that isn't a palette member is refused by
     * {@link #validateColours}, so an arbitrary value can never reach the library.
     */
    private String paletteColour(String submitted) {
        // Matching ignores case, so a lower-case spelling of a palette entry is stored as the
        // entry is written in PALETTE. A null input matches nothing and returns null.
        return RequirementTypeResolver.PALETTE.stream()
            .filter(paletteColour -> paletteColour.equalsIgnoreCase(submitted))
            .findFirst()
            .orElse(null);
    }

    private void validateAllExist(List<RequirementTypesUpdateRequest.ChangedType> updates,
                                  Map<Integer, RequirementType> byId) throws RequirementTypeNotFoundException {
        // Every changed type must be active; a null id fails too.
        for (RequirementTypesUpdateRequest.ChangedType update : updates) {
            requireActive(update.id(), byId);
        }
    }

    /**
     * A delete names a live type; a changed type may not be deleted too ("rename this and drop it" is
     * incoherent), and one type appears once per request; and a delete that strands requirements must say
     * where they go.
     */
    private void validateDeletes(List<RequirementTypesUpdateRequest.DeletedType> deletes,
                                 List<RequirementTypesUpdateRequest.ChangedType> updates,
                                 Map<Integer, RequirementType> byId,
                                 Map<Integer, RequirementTypeRepository.Usage> usageById)
        throws RequirementTypeNotFoundException, RequirementTypeValidationException {
        // Holds ids of every changed type, whether its name, its colour or both are changing.
        Set<Integer> renamedIds = updates.stream().map(RequirementTypesUpdateRequest.ChangedType::id)
            .collect(Collectors.toSet());
        Set<Integer> deletedIds = new HashSet<>();
        for (RequirementTypesUpdateRequest.DeletedType delete : deletes) {
            // Existence is checked first, so an unknown id reports not found rather than a
            // conflict.
            requireActive(delete.id(), byId);
            // Set.add returns false on a repeat, so two deletes of id 7 fail with
            // CONFLICTING_CHANGES, as does an id that is also among the updates.
            if (renamedIds.contains(delete.id()) || !deletedIds.add(delete.id())) {
                throw new RequirementTypeValidationException(
                    RequirementTypeErrorCode.CONFLICTING_CHANGES, "Requirement type id " + delete.id());
            }
        }
        // A second pass is needed because deletedIds must be complete, so a replacement that is
        // deleted later in the list is still caught.
        for (RequirementTypesUpdateRequest.DeletedType delete : deletes) {
            validateReplacement(delete, deletedIds, byId, usageById);
        }
    }

    private void validateReplacement(RequirementTypesUpdateRequest.DeletedType delete,
                                     Set<Integer> deletedIds,
                                     Map<Integer, RequirementType> byId,
                                     Map<Integer, RequirementTypeRepository.Usage> usageById)
        throws RequirementTypeNotFoundException, RequirementTypeValidationException {
        Integer replacementId = delete.replacementId();
        if (replacementId == null) {
            // Nothing filed under it means nothing to fold, so the type simply goes.
            if (usageById.getOrDefault(delete.id(), UNUSED).requirements() > 0) {
                throw new RequirementTypeValidationException(
                    RequirementTypeErrorCode.REPLACEMENT_REQUIRED, "Requirement type id " + delete.id());
            }
            return;
        }
        // The replacement must itself be an active type of this workspace.
        requireActive(replacementId, byId);
        // A replacement that is itself being deleted is rejected rather than followed.
        if (deletedIds.contains(replacementId)) {
            // For example, deleting 5 with replacement 5, or with replacement 6 while 6 is also
            // being deleted, fails here.
            throw new RequirementTypeValidationException(
                RequirementTypeErrorCode.INVALID_REPLACEMENT, "Requirement type id " + replacementId);
        }
    }

    private void requireActive(Integer id, Map<Integer, RequirementType> byId)
        throws RequirementTypeNotFoundException {
        // A null id and an id outside the active snapshot both fail as not found.
        if (id == null || !byId.containsKey(id)) {
            throw new RequirementTypeNotFoundException("Requirement type id " + id);
        }
    }

    /**
     * No two active types in a workspace may share a name. An untouched type keeps its name, a renamed
     * type takes its new name, and names are compared trimmed and ignoring case.
     */
    private void validateNoDuplicateNames(List<RequirementTypesUpdateRequest.NewType> adds,
                                          List<RequirementTypesUpdateRequest.ChangedType> updates,
                                          List<RequirementTypesUpdateRequest.DeletedType> deletes,
                                          Map<Integer, RequirementType> byId)
        throws RequirementTypeValidationException {
        // Changed and deleted types give up their current names; a changed type's new name comes
        // back in through incoming.
        Set<Integer> leaving = Stream.concat(
            updates.stream().map(RequirementTypesUpdateRequest.ChangedType::id),
            deletes.stream().map(RequirementTypesUpdateRequest.DeletedType::id)).collect(Collectors.toSet());
        // Example: with Risk (1) and Cost (2), renaming 1 to "cost" gives leaving {1} and taken
        // {"cost"}, so "cost" collides and fails with DUPLICATE_NAME. Swapping the two names
        // instead gives leaving {1, 2}, an empty taken set, and both names pass.
        Set<String> taken = byId.values().stream()
            .filter(existing -> !leaving.contains(existing.getId()))
            .map(existing -> normalise(existing.getName()))
            .collect(Collectors.toCollection(HashSet::new));
        // Only active names are compared here. Archived types holding a wanted name are folded in
        // or revived later by applyRenames and applyAdds.
        List<String> incoming = Stream.concat(
            updates.stream().map(RequirementTypesUpdateRequest.ChangedType::name),
            adds.stream().map(RequirementTypesUpdateRequest.NewType::name)).toList();
        for (String name : incoming) {
            // This check also catches two entries within the same request that share a name.
            if (!taken.add(normalise(name))) {
                throw new RequirementTypeValidationException(
                    RequirementTypeErrorCode.DUPLICATE_NAME, name);
            }
        }
    }

    private void applyRenames(int workspaceId, String username,
                              List<RequirementTypesUpdateRequest.ChangedType> updates,
                              Map<Integer, RequirementType> byId) {
        // The comparison is case-sensitive, so a case-only change from "risk" to "Risk" still
        // renames. Updates whose name is unchanged, such as colour-only edits, are dropped.
        List<RenamePlan.Rename> renames = updates.stream()
            .filter(update -> !byId.get(update.id()).getName().equals(update.name()))
            .map(update -> new RenamePlan.Rename(update.id(), update.name()))
            .toList();
        // Names of every remaining type, passed to RenamePlan.order alongside the renames.
        Map<Integer, String> currentNames = byId.values().stream()
            .collect(Collectors.toMap(RequirementType::getId, RequirementType::getName));
        // Fold any archived holder of a new name into the renamed type first, then run the renames in an
        // order that keeps them clear of each other's current names.
        renames.forEach(rename -> repository.findArchivedByName(workspaceId, rename.name())
            .ifPresent(holder -> foldInto(workspaceId, holder.getId(), rename.id())));
        RenamePlan.order(renames, currentNames).forEach(rename ->
            repository.rename(workspaceId, rename.id(), rename.name(), username));
    }

    private Map<Integer, RequirementType> withoutDeleted(
            Map<Integer, RequirementType> byId,
            List<RequirementTypesUpdateRequest.DeletedType> deletes) {
        Set<Integer> deletedIds = deletes.stream().map(RequirementTypesUpdateRequest.DeletedType::id)
            .collect(Collectors.toSet());
        return byId.entrySet().stream()
            .filter(entry -> !deletedIds.contains(entry.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Deletes are applied one at a time, in request order.
     */
    private void applyDeletes(int workspaceId, String username,
                              List<RequirementTypesUpdateRequest.DeletedType> deletes) {
        for (RequirementTypesUpdateRequest.DeletedType delete : deletes) {
            Integer replacementId = delete.replacementId();
            if (replacementId != null) {
                // Move the type's requirements and any merges pointing at it onto the replacement.
                repository.repointRequirements(workspaceId, delete.id(), replacementId);
                repository.retargetMerges(workspaceId, delete.id(), replacementId);
            }
            // A null replacementId archives the type with no merge target, which the resolver
            // later unarchives rather than follows.
            repository.archive(workspaceId, delete.id(), replacementId, username);
        }
    }

    private void applyAdds(int workspaceId, String username,
                           List<RequirementTypesUpdateRequest.NewType> adds) {
        for (RequirementTypesUpdateRequest.NewType add : adds) {
            // A match revives the archived row instead of inserting a second row with the same
            // name.
            Optional<RequirementType> deleted = repository.findArchivedByName(workspaceId, add.name());
            if (deleted.isPresent()) {
                // An archived type of the same name is revived rather than inserting a second row.
                repository.revive(workspaceId, deleted.get().getId(), add.name(), add.colour(), username);
            } else {
                repository.insert(workspaceId, add.name(), add.colour(), username);
            }
        }
    }

    /**
     * Folds an archived holder of a colliding name into the type that wants the name, then drops the
     * holder.
     */
    private void foldInto(int workspaceId, int holderId, int survivorId) {
        // The order matters: requirements move first, then merges that pointed at the holder are
        // retargeted so none reference a removed row, and only then is the holder deleted.
        repository.repointRequirements(workspaceId, holderId, survivorId);
        repository.retargetMerges(workspaceId, holderId, survivorId);
        repository.delete(workspaceId, holderId);
    }

    private void applyRecolours(int workspaceId, String username,
                                List<RequirementTypesUpdateRequest.ChangedType> updates,
                                Map<Integer, RequirementType> byId) {
        // The colour comparison ignores case, and the submitted side is already a palette
        // spelling, so only a real change of colour writes.
        updates.stream()
            .filter(update -> !byId.get(update.id()).getColour().equalsIgnoreCase(update.colour()))
            .forEach(update -> repository.recolour(workspaceId, update.id(), update.colour(), username));
    }

    /** Maps a unique-violation escaping a commit to the validation error it represents. */
    private RequirementTypeValidationException asDuplicateName(DataAccessException escape) {
        // The whole cause chain is walked because the SQLException is usually wrapped inside the
        // DataAccessException.
        for (Throwable cause = escape; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sql && POSTGRES_UNIQUE_VIOLATION.equals(sql.getSQLState())) {
                return new RequirementTypeValidationException(RequirementTypeErrorCode.DUPLICATE_NAME,
                    "A requirement type name was taken concurrently");
            }
        }
        // Not a duplicate-name write: rethrowing keeps the real fault visible.
        throw escape;
    }

    private String trim(String value) {
        // Keeps null as null so validateNames reports it as blank.
        return value == null ? null : value.trim();
    }

    private String normalise(String value) {
        // Null becomes an empty string, so comparisons never fail on null, and two null names
        // count as the same name.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
