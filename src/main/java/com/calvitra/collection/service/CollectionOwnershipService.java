/*
 * Reports and transfers a user's collections, treating each workspace membership as one portion.
 * Reports list the shared collections with document counts and categories, the number of private
 * ones, and the licensed members who could take them over. A hand-over first plans every portion,
 * picking and validating a new owner where one is needed, then applies the plan in one
 * transaction. Applying deletes private collections, moves shared ones with title clashes renamed,
 * and finally releases the user's locks.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionVisibility;
import com.calvitra.collection.domain.OwnerMembership;
import com.calvitra.collection.dto.CollectionTransfer;
import com.calvitra.collection.dto.OwnedCollection;
import com.calvitra.collection.dto.WorkspaceCollectionOwnership;
import com.calvitra.collection.exception.CollectionErrorCode;
import com.calvitra.collection.exception.CollectionException;
import com.calvitra.collection.repository.CollectionDocumentsRepository;
import com.calvitra.collection.repository.CollectionEditorRepository;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.nextgen.assignee.dto.WorkspaceMemberDTO;
import com.calvitra.nextgen.assignee.repository.WorkspaceMemberRepository;
import com.calvitra.settings.service.CollectionCategoriesService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Describes and hands over the collections a user owns, one portion per workspace.
 */
@Service
@AllArgsConstructor
public class CollectionOwnershipService {

  private final CollectionRepository collectionRepository;
  private final CollectionEditorRepository collectionEditorRepository;
  private final CollectionDocumentsRepository collectionDocumentsRepository;
  private final RagDocumentRepository ragDocumentRepository;
  private final CollectionCategoriesService collectionCategoriesService;
  private final WorkspaceMemberRepository workspaceMemberRepository;

  /** Everything the user owns, one portion per workspace. */
  public List<WorkspaceCollectionOwnership> ownershipOf(final String userName) throws SQLException {
    return describe(collectionRepository.findOwnerMemberships(userName));
  }

  public List<WorkspaceCollectionOwnership> ownershipOf(
          final String userName, final int workspaceId) throws SQLException {
    // Narrows the user's memberships to a single workspace; a workspace the user does not belong
    // to yields an empty list.
    return describe(membershipsIn(userName, workspaceId));
  }

  /**
   * Hands the collections of one portion to the chosen new owners, deletes its private collections and
   * releases the old owner's edit locks. All of this, or none of it.
   */
  @Transactional(rollbackFor = Exception.class)
  public void handOver(final String userName, final int workspaceId,
                       final List<CollectionTransfer> transfers) throws SQLException {
    // Planning runs before any write, so an invalid or missing owner choice throws before anything
    // changes; rollbackFor covers checked exceptions such as SQLException as well.
    apply(userName, plan(membershipsIn(userName, workspaceId), transfers));
  }

  /**
   * Hands over every portion of the user, across all workspaces.
   */
  @Transactional(rollbackFor = Exception.class)
  public void handOverEverywhere(final String userName,
                                 final List<CollectionTransfer> transfers) throws SQLException {
    apply(userName, plan(collectionRepository.findOwnerMemberships(userName), transfers));
  }

  /**
   * Removes the workspace user as editor from every collection.
   */
  public void stopEditing(final int workspaceUserId) {
    collectionEditorRepository.removeFromEveryCollection(workspaceUserId);
  }

  private List<OwnerMembership> membershipsIn(final String userName, final int workspaceId) {
    return collectionRepository.findOwnerMemberships(userName).stream()
            .filter(membership -> membership.workspaceId() == workspaceId)
            .toList();
  }

  private List<WorkspaceCollectionOwnership> describe(
          final List<OwnerMembership> memberships) throws SQLException {
    final var ownership = new ArrayList<WorkspaceCollectionOwnership>();

    for (final var membership : memberships) {
      final var shared = collectionRepository.findOwnedBy(
              membership.workspaceUserId(), CollectionVisibility.WORKSPACE);
      // Private collections are only counted; they are deleted rather than handed over, so no
      // details are listed for them.
      final int privateCount = collectionRepository.findOwnedBy(
              membership.workspaceUserId(), CollectionVisibility.PRIVATE).size();

      ownership.add(WorkspaceCollectionOwnership.builder()
              .workspaceId(membership.workspaceId())
              .workspaceName(membership.workspaceName())
              .collections(describeCollections(shared))
              .privateCollectionCount(privateCount)
              .candidates(candidatesFor(membership))
              .build());
    }

    return ownership;
  }

  private List<OwnedCollection> describeCollections(final List<Collection> collections) {
    // Document counts are fetched once for all ids; a collection with no entry in the map shows 0.
    final Set<Integer> ids = collections.stream().map(Collection::getId).collect(Collectors.toSet());
    final Map<Integer, Integer> documentCounts = collectionDocumentsRepository.countDocuments(ids);

    return collections.stream()
            .map(collection -> OwnedCollection.builder()
                    .id(collection.getId())
                    .title(collection.getTitle())
                    .categories(collectionCategoriesService.getCollectionCategoriesOfCollection(collection.getId()))
                    .documentCount(documentCounts.getOrDefault(collection.getId(), 0))
                    .build())
            .toList();
  }

  /** Only a licensed member of the very workspace the collections live in may take them over. */
  private List<WorkspaceMemberDTO> candidatesFor(final OwnerMembership membership)
          throws SQLException {
    // The outgoing owner is excluded by workspace user id, so a user cannot hand collections to
    // themself.
    return workspaceMemberRepository.getWorkspaceMembers(membership.workspaceId()).stream()
            .filter(WorkspaceMemberDTO::isLicensed)
            .filter(member -> member.getWorkspaceUserId() != membership.workspaceUserId())
            .toList();
  }

  /** Resolves how every portion will be treated before anything is touched, so a bad choice for one
   * workspace does not leave the others half applied. */
  private List<HandOver> plan(final List<OwnerMembership> memberships,
                              final List<CollectionTransfer> transfers) throws SQLException {
    final var handOvers = new ArrayList<HandOver>();

    for (final var membership : memberships) {
      final var shared = collectionRepository.findOwnedBy(
              membership.workspaceUserId(), CollectionVisibility.WORKSPACE);
      // A portion with no shared collections needs no new owner, so its workspace may be missing
      // from the transfers list.
      final Integer newOwner = shared.isEmpty() ? null : requireNewOwner(membership, transfers);
      handOvers.add(new HandOver(membership, shared, newOwner));
    }

    return handOvers;
  }

  private int requireNewOwner(final OwnerMembership membership,
                              final List<CollectionTransfer> transfers) throws SQLException {
    // Only the first transfer whose workspace matches is used; later entries for the same
    // workspace are ignored.
    final int newOwner = transfers.stream()
            .filter(transfer -> transfer.getWorkspaceId() == membership.workspaceId())
            .map(CollectionTransfer::getNewOwnerWorkspaceUserId)
            .findFirst()
            .orElseThrow(() -> notTransferred(membership));

    // Validates against the same candidate list that describe shows, so an unlicensed or outside
    // member is rejected with INVALID_NEW_OWNER.
    final boolean eligible = candidatesFor(membership).stream()
            .anyMatch(candidate -> candidate.getWorkspaceUserId() == newOwner);
    if (!eligible) {
      throw new CollectionException(CollectionErrorCode.INVALID_NEW_OWNER);
    }
    return newOwner;
  }

  private static CollectionException notTransferred(final OwnerMembership membership) {
    final var code = CollectionErrorCode.COLLECTIONS_NOT_TRANSFERRED;
    // The error code's user message is a format string that takes the workspace name.
    return new CollectionException(code, String.format(code.getUserMessage(), membership.workspaceName()));
  }

  private void apply(final String userName, final List<HandOver> handOvers) {
    for (final var handOver : handOvers) {
      // Private collections are deleted for every portion, including portions that have nothing to
      // move.
      deletePrivateCollections(handOver.membership().workspaceUserId());
      if (handOver.newOwner() != null) {
        moveShared(handOver);
      }
    }
    // Runs once after all portions, releasing the user's locks by username in every workspace.
    collectionRepository.releaseAllLocksHeldBy(userName);
  }

  /** Deletes the owner's private collections together with their documents. */
  private void deletePrivateCollections(final int workspaceUserId) {
    for (final var collection : collectionRepository.findOwnedBy(
            workspaceUserId, CollectionVisibility.PRIVATE)) {
      // Documents are removed before their collection.
      ragDocumentRepository.deleteDocumentsForCollection(collection.getId());
      collectionRepository.deleteCollection(collection.getId());
    }
  }

  private void moveShared(final HandOver handOver) {
    final int newOwner = handOver.newOwner();

    // The receiver's titles are read before the transfer; read afterwards, they would include the
    // incoming titles and every moved collection would appear to clash.
    renameClashes(handOver.shared(), collectionRepository.titlesOwnedBy(newOwner));
    collectionRepository.transferWorkspaceCollections(handOver.membership().workspaceUserId(), newOwner);

    // The new owner is dropped from the editors of the collections they now own.
    final Set<Integer> movedIds = handOver.shared().stream()
            .map(Collection::getId)
            .collect(Collectors.toSet());
    // Removes the new owner from the editor lists of the moved collections only.
    collectionEditorRepository.removeEditorFrom(newOwner, movedIds);
  }

  /**
   * On a title clash the receiver keeps their own title and the incoming collection gets the first
   * free numbered suffix.
   */
  private void renameClashes(final List<Collection> moving, final Set<String> newOwnersTitles) {
    // The set of taken titles includes the incoming titles too, so a generated name cannot collide
    // with another collection being moved.
    final Set<String> taken = new HashSet<>(newOwnersTitles);
    moving.forEach(collection -> taken.add(collection.getTitle()));

    for (final var collection : moving) {
      // Only a clash with the receiver's own titles triggers a rename; titles shared among the
      // incoming collections are left alone.
      if (newOwnersTitles.contains(collection.getTitle())) {
        final String freeTitle = firstFreeTitle(collection.getTitle(), taken);
        collectionRepository.rename(collection.getId(), freeTitle);
        // Adding the new title makes the next clash pick a later suffix.
        taken.add(freeTitle);
      }
    }
  }

  private static String firstFreeTitle(final String title, final Set<String> taken) {
    // Numbering starts at 2. Example: with "Plan" and "Plan (2)" taken, the loop skips 2 and
    // returns "Plan (3)".
    int suffix = 2;
    while (taken.contains(title + " (" + suffix + ")")) {
      suffix++;
    }
    return title + " (" + suffix + ")";
  }

  /** A portion exactly as far as it has been decided how it is treated. */
  private record HandOver(OwnerMembership membership, List<Collection> shared, Integer newOwner) {
  }
}
