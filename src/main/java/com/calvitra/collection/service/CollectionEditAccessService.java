/*
 * Centralises the access checks that precede any change to a collection: visibility, edit rights
 * and the single-editor lock. Each check builds on the previous one, from viewableCollection to
 * requireEditor to requireUnlockedEditor to requireUploadTarget, and each throws instead of
 * returning a flag. Lock state lives in the collection repository, keyed by username.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionActor;
import com.calvitra.collection.exception.CollectionErrorCode;
import com.calvitra.collection.exception.CollectionException;
import com.calvitra.collection.exception.CollectionNotFoundException;
import com.calvitra.collection.repository.CollectionDocumentsRepository;
import com.calvitra.collection.repository.CollectionPeopleRepository;
import com.calvitra.collection.repository.CollectionRepository;

import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The single gate for everything that changes a collection. Edits are locked to one person at a time.
 */
@Service
@AllArgsConstructor
public class CollectionEditAccessService {

  private final CollectionRepository collectionRepository;
  private final CollectionViewers collectionViewers;
  private final CollectionPeopleRepository collectionPeopleRepository;
  private final CollectionDocumentsRepository collectionDocumentsRepository;

  /**
   * Loads the collection as a {@link CollectionActor actor} may see it, so a collection you cannot
   * even see reads as not found rather than forbidden.
   */
  public Collection viewableCollection(final int collectionId, final CollectionActor actor) {
    // The viewer filter built from the actor's workspace user and workspace is applied inside the
    // query, so an invisible collection simply yields no row.
    return collectionRepository.getCollectionById(collectionId,
                    collectionViewers.of(actor.workspaceUserId(), actor.workspaceId()))
            .orElseThrow(() -> new CollectionNotFoundException(
                    "Collection not found with id: " + collectionId));
  }

  /**
   * Loads the collection and requires edit rights ({@code canEdit}).
   */
  public Collection requireEditor(final int collectionId, final CollectionActor actor) {
    final var collection = viewableCollection(collectionId, actor);
    // A null canEdit counts as no edit rights.
    if (!Boolean.TRUE.equals(collection.getCanEdit())) {
      throw new CollectionException(CollectionErrorCode.NOT_AN_EDITOR);
    }
    return collection;
  }

  /**
   * Requires edit rights and that the edit is not held by someone else.
   */
  public Collection requireUnlockedEditor(final int collectionId, final CollectionActor actor) {
    // An unlocked collection, or one locked by the actor, passes.
    final var collection = requireEditor(collectionId, actor);
    requireNotLockedByAnother(collection, actor);
    return collection;
  }

  public void requireUploadTarget(
          final int collectionId, final int ragDocumentId, final CollectionActor actor) {
    // Access is checked before document membership, so a caller without edit rights learns nothing
    // about which documents the collection holds.
    requireUnlockedEditor(collectionId, actor);
    if (!collectionDocumentsRepository.belongsTo(ragDocumentId, collectionId)) {
      throw new CollectionNotFoundException(
              "Document " + ragDocumentId + " not found in collection " + collectionId);
    }
  }

  /**
   * Locks the edit to the actor. If the lock cannot be taken, the current holder is reported.
   */
  public void lock(final int collectionId, final CollectionActor actor) {
    // Requires edit rights but not an unlocked collection, because the repository decides
    // atomically whether the lock can be taken.
    final var collection = requireEditor(collectionId, actor);
    if (!collectionRepository.acquireLock(collectionId, actor.username())) {
      // The holder is read again after the failed attempt; the lockedBy value loaded with the
      // collection is only the fallback when that lookup comes back empty.
      final String holder = collectionRepository.findLockHolder(collectionId)
              .orElse(collection.getLockedBy());
      throw lockedBy(holder);
    }
  }

  /**
   * Releases the actor's own lock. The lock of someone else is never released. Releasing a lock that
   * is not set is not an error.
   */
  public void unlock(final int collectionId, final CollectionActor actor) {
    // A successful release of the actor's own lock ends here without loading the collection.
    if (collectionRepository.releaseLock(collectionId, actor.username())) {
      return;
    }
    // When nothing was released, this throws not-found if the collection is hidden and locked-by
    // if another user holds it; unlocked, or locked by the actor, returns silently.
    requireNotLockedByAnother(viewableCollection(collectionId, actor), actor);
  }

  /**
   * Releases every lock held under the given username, whatever collection it sits on.
   */
  public void releaseAllLocksForUser(final String username) {
    collectionRepository.releaseAllLocksHeldBy(username);
  }

  /**
   * Locked by the actor themself is not a conflict; the username comparison tolerates a null
   * holder.
   */
  private void requireNotLockedByAnother(final Collection collection, final CollectionActor actor) {
    if (Boolean.TRUE.equals(collection.getLocked())
            && !Objects.equals(collection.getLockedBy(), actor.username())) {
      throw lockedBy(collection.getLockedBy());
    }
  }

  private CollectionException lockedBy(final String holderUsername) {
    // Reports the holder's display name, falling back to the raw username when none is found, and
    // null when there is no holder.
    final String holderName = holderUsername == null ? null
            : collectionPeopleRepository.findDisplayNames(Set.of(holderUsername))
                    .getOrDefault(holderUsername, holderUsername);
    return CollectionException.lockedBy(holderName);
  }
}
