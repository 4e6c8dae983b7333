/*
 * Keeps proposal outline items and their linked documents consistent after outline edits, and when
 * a document is detached or released. After a save, detectMovedItemIds supplies the moved item
 * ids. autoLinkItemsToDocuments then loads the outline's flat item list once and finds unlinked
 * candidates that sit between items of one document. It syncs them into that document, then
 * bulk-links them. detachDocument unlinks or deletes every item tied to a document and then
 * deletes or renames the document; the two release entry points share releaseDocument, which
 * unlinks first and then deletes or renames. Every delete path removes Visi conversations before
 * the document row and records a DOCUMENT activity event, which is skipped when no owner id is
 * given.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.entityassignment.repository.OutlineSectionAssigneeRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.ProposalDocumentRepository;
import com.calvitra.nextgen.service.NextGenDocumentTypesService;
import com.calvitra.proposaloutline.dto.DetachDocumentRequestDto;
import com.calvitra.proposaloutline.dto.DetachDocumentResponseDto;
import com.calvitra.proposaloutline.dto.ExistingDocumentAction;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.proposaloutline.security.OutlineEditAuthorizer;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineAutoLinkService {

  /**
   * Prepended to a retained document's name when no explicit name is given; detachedName checks
   * for it so a repeated release does not stack the prefix twice.
   */
  private static final String DETACHED_PREFIX = "DETACHED - ";

  /**
   * Every read and batch link, unlink or delete on outline items here passes the workspace id.
   */
  private final ProposalOutlineItemRepository outlineItemRepository;
  /**
   * Pushes added sections into a document's content, and strips outline item ids from a document
   * that survives a detach or release.
   */
  private final OutlineDocumentSyncService outlineDocumentSyncService;
  private final NextgenDocumentRepository nextgenDocumentRepository;
  private final ProposalDocumentRepository proposalDocumentRepository;
  private final ActivityLogService activityLogService;
  private final ContextManagerService contextManagerService;
  private final OutlineSectionAssigneeRepository outlineSectionAssigneeRepository;
  /**
   * Called only from detachDocument, and only when at least one linked item was removed.
   */
  private final OutlineDocumentChangeNotifier outlineDocumentChangeNotifier;
  private final NextGenDocumentTypesService nextGenDocumentTypesService;

  // Lazily injected: a self reference (through the Spring proxy) and collaborators whose eager
  // creation would form circular dependencies with this service.
  @Lazy
  @Autowired
  private OutlineAutoLinkService self;

  /**
   * Used only on the delete paths, before the document row itself is removed.
   */
  @Lazy @Autowired private VisiConversationCleanupService visiConversationCleanupService;

  /**
   * Consulted only when an operation would delete outline items; an empty id list skips the check.
   */
  @Lazy @Autowired private OutlineEditAuthorizer outlineEditAuthorizer;

  /**
   * Auto-link items to documents when bounded by items from the same document. After save,
   * determines which new or moved unlinked items should auto-link to existing documents by
   * checking if they are bounded by items from the same document.
   *
   * <p>Uses a pre-fetched flat item list to find boundaries, and a bulk link update per document.
   *
   * @param outlineId The proposal outline ID
   * @param newItemIds Set of newly added item IDs
   * @param movedItemIds Set of item IDs whose position changed
   * @param workspaceId The workspace ID
   * @param username Current user
   */
  public void autoLinkItemsToDocuments(
      Integer outlineId,
      Set<Integer> newItemIds,
      Set<Integer> movedItemIds,
      Integer workspaceId,
      String username) {
    // Candidates are the newly added items plus the moved items that are not linked yet.
    Set<Integer> candidateIds = new HashSet<>();
    // New ids are added as given; any that are already linked are dropped later by
    // detectAutoLinkCandidates.
    if (newItemIds != null) {
      candidateIds.addAll(newItemIds);
    }
    // Load the flat item list once; every later read in this pass reuses it.
    List<ProposalOutlineItem> allItems =
        outlineItemRepository.findByProposalOutlineId(outlineId, workspaceId);
    // Moved ids are checked against the freshly loaded list, so a moved item that already belongs
    // to a document keeps its link and is not a candidate.
    candidateIds.addAll(filterUnlinkedItems(allItems, movedItemIds));

    // Returning early skips both the boundary scan and all writes.
    if (candidateIds.isEmpty()) {
      return;
    }

    // Find the documents that these items should auto-link to
    Map<Integer, List<ProposalOutlineItem>> additionsByDocId =
        detectAutoLinkCandidates(allItems, candidateIds);

    // No candidate is bounded by a single document, so no sync or bulk update runs.
    if (additionsByDocId.isEmpty()) {
      return;
    }

    // Each candidate can appear under only one document, because detectAutoLinkCandidates visits
    // each index once, so the sum is the number of distinct items linked.
    log.info(
        "Auto-linking {} items to {} documents for outlineId={}",
        additionsByDocId.values().stream().mapToInt(List::size).sum(),
        additionsByDocId.size(),
        outlineId);

    // Documents are processed in LinkedHashMap insertion order, that is, by the outline position
    // of each document's first candidate.
    for (Map.Entry<Integer, List<ProposalOutlineItem>> entry : additionsByDocId.entrySet()) {
      // allItems is the snapshot taken before any linking; the candidate lists for different
      // documents are disjoint, so each call still identifies its own additions correctly.
      applyAutoLinkForDocument(entry.getKey(), entry.getValue(), allItems, workspaceId, username);
    }
  }

  /**
   * Narrows {@code itemIds} to just the items that do not yet point at a document. Pure — no I/O,
   * no mutation.
   *
   * @param allItems the outline's full flat item list
   * @param itemIds candidate item ids the caller flagged; may be null or empty
   * @return the subset of {@code itemIds} whose items are unlinked, possibly empty
   */
  private Set<Integer> filterUnlinkedItems(List<ProposalOutlineItem> allItems, Set<Integer> itemIds) {
    // Returns an immutable empty set, which the caller's addAll accepts without change.
    if (itemIds == null || itemIds.isEmpty()) {
      return Set.of();
    }
    // The stream runs over allItems, so ids that are not in the loaded outline fall out.
    return allItems.stream()
        .filter(item -> itemIds.contains(item.getId()) && item.getNextgenDocumentId() == null)
        .map(ProposalOutlineItem::getId)
        .collect(Collectors.toSet());
  }

  /**
   * Detects which candidate items should auto-link to an existing document because they sit
   * between two items of that document. An item is assigned to a document only when bounded
   * (skipping the fellow candidates between) by linked items of the same document on either side;
   * otherwise it is left unlinked.
   *
   * <p>Returns a map of documentId to the candidate items that should join it, in outline order.
   * Pure — no I/O, no mutation, deterministic.
   *
   * @param allItems all outline items in outline order
   * @param newItemIds IDs of the candidate items
   * @return documentId -> in-order list of candidate items to link to that document
   */
  Map<Integer, List<ProposalOutlineItem>> detectAutoLinkCandidates(
      List<ProposalOutlineItem> allItems, Set<Integer> newItemIds) {
    // Insertion order records which document's candidate appeared first in the outline.
    Map<Integer, List<ProposalOutlineItem>> additionsByDocId = new LinkedHashMap<>();

    // Example: with A(doc 5), X(new), Y(new), B(doc 5), Z(new), C(doc 7), both X and Y find A
    // above and B below and map to 5. Z finds B above and C below, different documents, and stays
    // out. The result is {5: [X, Y]}.
    for (int idx = 0; idx < allItems.size(); idx++) {
      ProposalOutlineItem item = allItems.get(idx);
      // Skips non-candidates, and also candidates that already carry a document id.
      if (!newItemIds.contains(item.getId()) || item.getNextgenDocumentId() != null) {
        continue;
      }
      // Passing the whole candidate set as skip ids lets a run of adjacent candidates look through
      // each other to the linked items beyond.
      Integer docId = findSharedDocumentId(allItems, idx, newItemIds);
      if (docId != null) {
        additionsByDocId.computeIfAbsent(docId, k -> new ArrayList<>()).add(item);
      }
    }

    return additionsByDocId;
  }

  /**
   * The document an item at {@code idx} can join, or {@code null} when it cannot connect to a
   * single document. An item is assignable only when bounded — skipping the fellow candidates in
   * between — by a previous and a subsequent linked item that both point at the SAME document.
   */
  private Integer findSharedDocumentId(
      List<ProposalOutlineItem> allItems, int idx, Set<Integer> skipIds) {
    // Each scan stops at the first non-candidate, so an ordinary unlinked section between the item
    // and the document breaks the bound.
    ProposalOutlineItem prevLinked = scanForLinkedItem(allItems, idx, -1, skipIds);
    if (prevLinked == null) {
      return null; // nothing to bound the item above
    }
    ProposalOutlineItem nextLinked = scanForLinkedItem(allItems, idx, 1, skipIds);
    if (nextLinked == null) {
      return null; // nothing to bound the item below
    }
    // prevLinked always has a document id, because scanForLinkedItem returns only linked items, so
    // equals is called on a non-null value.
    if (!prevLinked.getNextgenDocumentId().equals(nextLinked.getNextgenDocumentId())) {
      return null; // bounded by two different documents
    }
    return prevLinked.getNextgenDocumentId();
  }

  /**
   * Scans from {@code fromIndex} in the given {@code direction} (-1 = previous, 1 = subsequent)
   * skipping candidates ({@code skipIds}), and returns the first linked item found — or
   * {@code null} if it hits a neighbour that is neither linked nor a candidate, or the list ends.
   */
  ProposalOutlineItem scanForLinkedItem(
      List<ProposalOutlineItem> allItems, int fromIndex, int direction, Set<Integer> skipIds) {
    // The bounds test covers both ends, so direction -1 stops after index 0 and direction 1 stops
    // after the last index; the item at fromIndex itself is never examined.
    for (int i = fromIndex + direction; i >= 0 && i < allItems.size(); i += direction) {
      ProposalOutlineItem candidate = allItems.get(i);
      // A linked item ends the scan even if its id is also in skipIds.
      if (candidate.getNextgenDocumentId() != null) {
        return candidate;
      }
      // An unlinked item that is not a candidate is a plain section, and it separates the
      // candidate from any document further along.
      if (!skipIds.contains(candidate.getId())) {
        return null;
      }
    }
    return null;
  }

  /**
   * Applies auto-linking for a specific document: syncs the additions into the document and links
   * the items to it.
   */
  private void applyAutoLinkForDocument(
      Integer docId,
      List<ProposalOutlineItem> newItems,
      List<ProposalOutlineItem> allItems,
      Integer workspaceId,
      String username) {
    // Gather all items: both already-linked items for this doc AND the newly assigned items.
    Set<Integer> newItemIdSet =
        newItems.stream().map(ProposalOutlineItem::getId).collect(Collectors.toSet());

    // Sorting by orderIndex hands the sync service the document's sections in their final outline
    // order, with the additions interleaved where they now sit.
    List<ProposalOutlineItem> allGroupItems =
        allItems.stream()
            .filter(i -> docId.equals(i.getNextgenDocumentId()) || newItemIdSet.contains(i.getId()))
            .sorted(Comparator.comparingInt(ProposalOutlineItem::getOrderIndex))
            .toList();

    // The level comes from the first already-linked item in that order; for example, a document
    // whose first section is a level-2 heading gives 2. A document from detectAutoLinkCandidates
    // always has a linked item here, so the 1 fallback does not apply to those.
    int baseLevel =
        allGroupItems.stream()
            .filter(i -> docId.equals(i.getNextgenDocumentId()))
            .findFirst()
            .map(ProposalOutlineItem::getLevel)
            .orElse(1);

    // The content sync runs before the link update, so if it throws, batchLinkDocument is never
    // reached and the items stay unlinked.
    outlineDocumentSyncService.applyAdditions(docId, newItems, allGroupItems, baseLevel, username);

    // Set nextgenDocumentId in DB via bulk UPDATE
    List<Integer> itemIds = newItems.stream().map(ProposalOutlineItem::getId).toList();
    // newItems is never empty, because map entries are created only when an item is added.
    outlineItemRepository.batchLinkDocument(itemIds, docId, workspaceId);
  }

  /**
   * Detaches outline items from a document and optionally deletes the document. If the document is
   * not deleted and a new name is supplied, it is renamed to that name.
   *
   * @param itemId The outline item ID to detach
   * @param workspaceId The workspace ID
   * @param request Detachment options (section IDs to keep/delete)
   * @param username Current user
   * @return Response with detachment details
   */
  @Transactional
  public DetachDocumentResponseDto detachDocument(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer itemId,
      Integer workspaceId,
      DetachDocumentRequestDto request,
      String username) {

    log.info(
        "Detaching document from outline items: ownerType={}, ownerId={}, itemId={}, workspaceId={}",
        ownerType,
        ownerId,
        itemId,
        workspaceId);

    // Keep ids are resolved first because requestedDeleteIds drops any id that is also in keep, so
    // keep wins when the two overlap.
    Set<Integer> requestedKeepIds = requestedKeepIds(request);
    List<Integer> explicitDeleteIds = requestedDeleteIds(request, requestedKeepIds);
    // This check covers explicit deletions and runs before the item lookup.
    requireEditPermissionToDelete(explicitDeleteIds);

    // Get the item to find the associated document
    ProposalOutlineItem item =
        outlineItemRepository
            .findById(itemId, workspaceId)
            .orElseThrow(
                () -> new IllegalArgumentException("Outline item not found: itemId=" + itemId));

    // Resolve the document being detached: if the targeted item is no longer linked, fall back to
    // the caller-supplied documentId.
    Integer docId = item.getNextgenDocumentId();
    // The fallback applies only when the item is unlinked. The supplied id must exist in this
    // workspace; otherwise docId stays null and the exception below is thrown.
    if (docId == null && request != null && request.getDocumentId() != null
        && belongsToWorkspace(request.getDocumentId(), workspaceId)) {
      docId = request.getDocumentId();
    }
    if (docId == null) {
      throw new IllegalArgumentException(
          "Outline item is not linked to any document: itemId=" + itemId);
    }

    // Get all items linked to this document, not just the requested item ID.
    List<ProposalOutlineItem> linkedItems =
        outlineItemRepository.findByNextgenDocumentId(docId, workspaceId);
    // These are all items linked to the document, including the requested one; the full list is
    // returned to the caller even though most of these items get deleted.
    List<Integer> detachedItemIds = linkedItems.stream().map(ProposalOutlineItem::getId).toList();
    // Example: linked [10, 11, 12] with keep {11, 99} gives keepIds [11] and removedItemIds [10,
    // 12]; a keep id that is not linked to this document is ignored.
    List<Integer> keepIds = detachedItemIds.stream().filter(requestedKeepIds::contains).toList();
    List<Integer> removedItemIds =
        detachedItemIds.stream().filter(id -> !requestedKeepIds.contains(id)).toList();
    // A second check covers implicit deletion: a request with no delete ids still removes every
    // linked item that is not kept.
    requireEditPermissionToDelete(removedItemIds);
    // Assignees are read while the rows still exist, for the notification sent at the end; only
    // this document's entry in the returned map is used.
    List<Integer> assigneesBeforeDelete =
        removedItemIds.isEmpty()
            ? List.of()
            : outlineSectionAssigneeRepository
                .listAssigneesByDocumentForItems(workspaceId, removedItemIds)
                .getOrDefault(docId, List.of());
    Set<Integer> removedIdSet = new HashSet<>(removedItemIds);
    // Titles come from the items already loaded, captured before deletion; items without a title
    // are left out.
    List<String> removedSectionTitles =
        linkedItems.stream()
            .filter(linked -> removedIdSet.contains(linked.getId()))
            .map(ProposalOutlineItem::getTitle)
            .filter(Objects::nonNull)
            .toList();

    if (!keepIds.isEmpty()) {
      // Kept items are unlinked before batchDeleteByDocumentId, so they no longer match the
      // document id and survive that delete.
      outlineItemRepository.batchUnlinkByIds(keepIds, workspaceId);
    }

    if (!explicitDeleteIds.isEmpty()) {
      // Explicit delete ids need not be linked to this document; the delete is scoped to the
      // requested item's outline and workspace.
      outlineItemRepository.batchDeleteByIds(
          explicitDeleteIds, item.getProposalOutlineId(), workspaceId);
    }

    // Remove the remaining linked items from the outline.
    outlineItemRepository.batchDeleteByDocumentId(docId, workspaceId);

    // The surviving document's reference to the deleted rows is cleaned up only when it is not
    // being deleted and a username is present.
    boolean shouldDelete = request != null && request.isDeleteDocument();

    // When the document survives, remove the outline item ids it still references; those rows
    // were just removed above.
    if (!shouldDelete && username != null) {
      // Runs after the item deletes, so the ids it strips belong to rows that are already gone.
      outlineDocumentSyncService.removeOutlineItemIds(docId, username);
    }

    boolean documentDeleted = false;
    String newDocumentName = null;

    // This is the same condition as shouldDelete; a delete takes precedence over any new name in
    // the request.
    if (request != null && request.isDeleteDocument()) {
      // Read the name first (best-effort) for the activity-log entry, then capture the section
      // before deleting the row.
      String deletedName = fetchDocumentNameQuietly(docId);
      SubArea section = documentSubArea(ownerType, docId);
      // Sweep Visi conversations tied to the document's reports before the document is deleted.
      visiConversationCleanupService.deleteForReportsCascadingFromNextgenDocument(
          workspaceId, docId);
      visiConversationCleanupService.deleteForAcronymReportsCascadingFromNextgenDocument(
          workspaceId, docId);
      // MISC_ANALYSIS documents are deleted through the nextgen repository and all other owner
      // types through the proposal repository; both calls include the workspace id.
      if (ownerType == OutlineOwnerType.MISC_ANALYSIS) {
        nextgenDocumentRepository.deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(
            docId, workspaceId);
      } else {
        proposalDocumentRepository.deleteProposalNextgenDocumentByIdAndWorkspaceId(
            docId, workspaceId);
      }
      documentDeleted = true;
      log.info("Deleted document {} after detaching from outline items", docId);
      // The name may be null if the earlier read failed; the activity entry is still written.
      recordDocumentDeleted(ownerType, ownerId, docId, workspaceId, deletedName, section);
    } else if (request != null
        && request.getNewDocumentName() != null
        && !request.getNewDocumentName().trim().isEmpty()) {
      // Apply the user-chosen rename.
      String trimmedName = request.getNewDocumentName().trim();
      // Only a name with non-whitespace content reaches this branch, and the trimmed value is both
      // stored and returned.
      nextgenDocumentRepository.updateName(docId, trimmedName);
      newDocumentName = trimmedName;
      log.info("Renamed document {} to '{}' after detaching from outline items", docId, trimmedName);
      recordDocumentRenamed(
          ownerType, ownerId, docId, workspaceId, trimmedName, documentSubArea(ownerType, docId));
    }
    // else: document kept un-renamed (caller supplied no name) — leave its name untouched.

    log.info("Successfully detached document {} from {} outline items", docId, detachedItemIds.size());

    // No notification is sent when every linked item was kept, because nothing was removed from
    // the outline.
    if (!removedItemIds.isEmpty()) {
      outlineDocumentChangeNotifier.notifyDocumentDeleted(
          workspaceId,
          ownerType,
          ownerId,
          username,
          docId,
          removedSectionTitles,
          assigneesBeforeDelete);
    }

    // newDocumentName stays null unless the rename branch ran, and documentDeleted stays false
    // unless the delete branch ran.
    return DetachDocumentResponseDto.builder()
        .documentId(docId)
        .detachedItemIds(detachedItemIds)
        .documentDeleted(documentDeleted)
        .newDocumentName(newDocumentName)
        .build();
  }

  /**
   * The outcome of releasing a document — either deleted outright, or retained under a new name.
   *
   * <p>{@code documentId} is the released document's id; {@code deleted} is {@code true} when the
   * document was removed; {@code newName} is the retained document's new name, always
   * {@code null} when deleted.
   */
  public record ReleasedDocument(Integer documentId, boolean deleted, String newName) {}

  /**
   * Releases a document superseded by a combine, according to the user's
   * {@link ExistingDocumentAction}. {@link ExistingDocumentAction#DELETE} removes the document;
   * any other action retains it under the document's current name with {@code DETACHED - }
   * prepended. Either way the document is unlinked from its outline items.
   *
   * @param ownerType The outline tree the document is being released from.
   * @param ownerId The owner id, for the audit log.
   * @param documentId The document the combine supersedes.
   * @param workspaceId Workspace scope.
   * @param action Delete outright, or retain renamed.
   * @param username Acting user, used to remove stale outline item ids from the retained
   *     document.
   * @return The outcome — whether the document was deleted, or retained and under what name.
   */
  @Transactional
  public ReleasedDocument releaseDocumentForCombine(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer documentId,
      Integer workspaceId,
      ExistingDocumentAction action,
      String username)
      throws SQLException {

    // The combine path never supplies an explicit name.
    log.debug(
        "Releasing document {} superseded by combine: ownerType={}, action={}, workspaceId={}",
        documentId,
        ownerType,
        action,
        workspaceId);

    // A null explicit name means any action other than DELETE stores the DETACHED-prefixed name.
    return releaseDocument(
        ownerType, ownerId, documentId, workspaceId, action == ExistingDocumentAction.DELETE, null, username);
  }

  /**
   * Releases a document linked to an outline the user is deleting, with the user's explicit
   * outcome: delete the document outright, or retain it under {@code newDocumentName} — or, when
   * that is blank, under the automatic {@code DETACHED - <currentName>} name. The document is
   * unlinked from its outline items either way.
   *
   * @param ownerType The outline tree the document is being released from.
   * @param ownerId The owner id, for the audit log.
   * @param documentId The document linked to the outline being deleted.
   * @param workspaceId Workspace scope.
   * @param deleteDocument {@code true} removes the document outright; {@code false} retains it.
   * @param newDocumentName The user-chosen retained name, or blank to fall back to
   *     {@code DETACHED - <currentName>}. Ignored when {@code deleteDocument} is {@code true}.
   * @param username Acting user, used to remove stale outline item ids from the retained
   *     document.
   * @return The outcome — whether the document was deleted, or retained and under what name.
   */
  @Transactional
  public ReleasedDocument releaseDocumentForOutlineDelete(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer documentId,
      Integer workspaceId,
      boolean deleteDocument,
      String newDocumentName,
      String username)
      throws SQLException {

    log.debug(
        "Releasing document {} linked to a deleted outline: ownerType={}, delete={}, workspaceId={}",
        documentId,
        ownerType,
        deleteDocument,
        workspaceId);

    // The user-chosen name is passed through; releaseDocument handles blank values and trims the
    // name.
    return releaseDocument(
        ownerType, ownerId, documentId, workspaceId, deleteDocument, newDocumentName, username);
  }

  /**
   * Shared release implementation for {@link #releaseDocumentForCombine} and
   * {@link #releaseDocumentForOutlineDelete}: unlinks the document from its outline items, then
   * deletes it or retains it (under {@code explicitName}, or the automatic
   * {@code DETACHED - <currentName>} name when {@code explicitName} is blank). Runs inside the
   * caller's transaction.
   */
  private ReleasedDocument releaseDocument(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer documentId,
      Integer workspaceId,
      boolean delete,
      String explicitName,
      String username)
      throws SQLException {
    // Unlink the document from the workspace's outline items.
    outlineItemRepository.batchUnlinkByDocumentId(documentId, workspaceId);

    // Unlike detachDocument, the name here is read with currentDocumentName, whose SQLException
    // propagates, so a failed read aborts the release.
    if (delete) {
      // Read the name first for the activity-log entry, then capture the section before deleting
      // the row.
      String deletedName = currentDocumentName(documentId);
      SubArea section = documentSubArea(ownerType, documentId);
      // Sweep Visi conversations tied to the document's reports before the document is deleted.
      visiConversationCleanupService.deleteForReportsCascadingFromNextgenDocument(
          workspaceId, documentId);
      visiConversationCleanupService.deleteForAcronymReportsCascadingFromNextgenDocument(
          workspaceId, documentId);
      // Keep this workspace-scoped: releasing an outline must not delete a document in another
      // workspace.
      if (ownerType == OutlineOwnerType.MISC_ANALYSIS) {
        // This branch picks the same repository by owner type as detachDocument does.
        nextgenDocumentRepository.deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(
            documentId, workspaceId);
      } else {
        proposalDocumentRepository.deleteProposalNextgenDocumentByIdAndWorkspaceId(
            documentId, workspaceId);
      }
      log.debug("Deleted released document {}", documentId);
      // The returned record carries no name when the document is deleted.
      recordDocumentDeleted(ownerType, ownerId, documentId, workspaceId, deletedName, section);
      return new ReleasedDocument(documentId, true, null);
    } else {
      // With no username, the retained document keeps its stored outline item ids.
      if (username != null) {
        outlineDocumentSyncService.removeOutlineItemIds(documentId, username);
      }
      // Use the caller's explicit name when supplied, otherwise fall back to DETACHED - <current>.
      String retainedName =
          hasText(explicitName) ? explicitName.trim() : detachedName(documentId);
      // Example: an explicit name of "  Final  " stores "Final"; a blank name with current name
      // "Draft" stores "DETACHED - Draft"; a current name of "DETACHED - Draft" is stored
      // unchanged.
      nextgenDocumentRepository.updateName(documentId, retainedName);
      log.debug("Retained document {} renamed '{}'", documentId, retainedName);
      recordDocumentRenamed(
          ownerType, ownerId, documentId, workspaceId, retainedName, documentSubArea(ownerType, documentId));
      // The name that was stored is returned.
      return new ReleasedDocument(documentId, false, retainedName);
    }
  }

  /**
   * isBlank treats whitespace-only input as missing, which matches the trim applied when the name
   * is used.
   */
  private static boolean hasText(String value) {
    return value != null && !value.isBlank();
  }

  // ---- Document activity logging for the detach and release paths ----

  private SubArea documentSubArea(OutlineOwnerType ownerType, Integer documentId) {
    // Only MISC_ANALYSIS owners need a lookup by document id; every other owner type maps to
    // DOCUMENT_EDITING.
    return ownerType == OutlineOwnerType.MISC_ANALYSIS
        ? nextGenDocumentTypesService.miscDocumentSection(documentId)
        : SubArea.DOCUMENT_EDITING;
  }

  private void recordDocumentDeleted(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer documentId,
      Integer workspaceId,
      String documentName,
      SubArea section) {
    // The delete description depends on the owner type; the area and owner entity come from the
    // same owner type in recordDocumentEvent.
    ActivityEventDescription description =
        ownerType == OutlineOwnerType.MISC_ANALYSIS
            ? ActivityEventDescription.MISC_ANALYSIS_DOCUMENT_EDITING_DELETE
            : ActivityEventDescription.DOCUMENT_EDITING_DELETE;
    recordDocumentEvent(
        new DocumentEventTarget(ownerType, ownerId, documentId, workspaceId, section),
        ActionType.DELETE,
        description,
        documentName);
  }

  /**
   * Renames use one description for every owner type; only the area, sub-area and owner entity
   * differ.
   */
  private void recordDocumentRenamed(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer documentId,
      Integer workspaceId,
      String newName,
      SubArea section) {
    // The new name becomes the event detail.
    recordDocumentEvent(
        new DocumentEventTarget(ownerType, ownerId, documentId, workspaceId, section),
        ActionType.UPDATE,
        ActivityEventDescription.DOCUMENT_EDITING_RENAME,
        newName);
  }

  /**
   * Emits one DOCUMENT activity event at the ownerType-resolved owner. Skipped when the owner id
   * was not supplied.
   */
  private void recordDocumentEvent(
      DocumentEventTarget target,
      ActionType action,
      ActivityEventDescription description,
      String documentName) {
    // With no owner id the event could not name its owner, so it is dropped with a warning rather
    // than failing the operation.
    if (target.ownerId() == null) {
      log.warn(
          "Skipping document activity for document {}: no owner id supplied",
          target.documentId());
      return;
    }
    // The actor is taken from the current request context, not from the username passed to the
    // public methods.
    activityLogService.record(
        ActivityEvent.builder()
            .actor(contextManagerService.getContext().getUsername())
            .workspace(target.workspaceId())
            .area(areaFor(target.ownerType()))
            .subArea(target.section())
            .action(action)
            .entity(ActivityEntityType.DOCUMENT, target.documentId())
            .owner(ownerEntityTypeFor(target.ownerType()), target.ownerId())
            .describedAs(description, documentName)
            .build());
  }

  /**
   * This record groups the five values that both record methods pass through to
   * recordDocumentEvent.
   */
  private record DocumentEventTarget(
      OutlineOwnerType ownerType,
      Integer ownerId,
      Integer documentId,
      Integer workspaceId,
      SubArea section) {}

  private static Area areaFor(OutlineOwnerType ownerType) {
    // Anything other than MISC_ANALYSIS is logged under PROPOSALS.
    return ownerType == OutlineOwnerType.MISC_ANALYSIS ? Area.MISC_ANALYSIS : Area.PROPOSALS;
  }

  private static ActivityEntityType ownerEntityTypeFor(OutlineOwnerType ownerType) {
    // This mirrors areaFor, so the owner entity type always matches the area.
    return ownerType == OutlineOwnerType.MISC_ANALYSIS
        ? ActivityEntityType.MISC_ANALYSIS
        : ActivityEntityType.PROPOSAL;
  }

  /** Returns the document's current stored name, or {@code null} when the document is missing. */
  private String currentDocumentName(Integer documentId) throws SQLException {
    // A missing document gives a null name rather than an exception.
    NextgenDocument document = nextgenDocumentRepository.fetchNextgenDocument(documentId);
    return document == null ? null : document.getName();
  }

  /** Whether the document exists and is stored in the given workspace. */
  private boolean belongsToWorkspace(Integer documentId, Integer workspaceId) {
    // The checked SQLException is rethrown unchecked, because detachDocument declares no checked
    // exceptions; a missing document or one in another workspace gives false.
    try {
      NextgenDocument document = nextgenDocumentRepository.fetchNextgenDocument(documentId);
      return document != null && Objects.equals(document.getWorkspaceId(), workspaceId);
    } catch (SQLException e) {
      throw new IllegalStateException("Could not read document " + documentId, e);
    }
  }

  /** Best-effort read of the document name for the activity-log entry; a read failure must not
   * abort the delete (null is a valid description detail). */
  private String fetchDocumentNameQuietly(Integer documentId) {
    // Any SQLException becomes a null name, so the delete continues.
    try {
      return currentDocumentName(documentId);
    } catch (SQLException e) {
      log.warn("Could not read name of document {} before deleting it: {}", documentId, e.getMessage());
      return null;
    }
  }

  /**
   * Returns {@code DETACHED - <currentName>} without doubling an existing prefix, or the trimmed
   * prefix alone when the current name is blank.
   */
  private String detachedName(Integer documentId) throws SQLException {
    // The document is re-read here, so the prefix is applied to the name as currently stored.
    NextgenDocument doc = nextgenDocumentRepository.fetchNextgenDocument(documentId);
    String currentName = doc.getName();
    if (currentName == null || currentName.isBlank()) {
      // A blank current name yields the prefix alone, with its trailing space trimmed.
      return ("%s".formatted(DETACHED_PREFIX)).trim();
    }
    // The prefix check is exact and case-sensitive, so a name already starting with the full
    // prefix is kept as it is.
    return currentName.startsWith(DETACHED_PREFIX) ? currentName : DETACHED_PREFIX + currentName;
  }

  /**
   * An empty list skips authorization entirely, so read-only detaches need no edit permission.
   */
  private void requireEditPermissionToDelete(List<Integer> sectionIdsToDelete) {
    if (!sectionIdsToDelete.isEmpty()) {
      outlineEditAuthorizer.requireCanEdit();
    }
  }

  private static Set<Integer> requestedKeepIds(DetachDocumentRequestDto request) {
    // Copying into a HashSet gives fast contains checks in the split below; a null request or list
    // yields an empty set.
    if (request != null && request.getOutlineItemIdsToKeep() != null) {
      return new HashSet<>(request.getOutlineItemIdsToKeep());
    }
    return Set.of();
  }

  private static List<Integer> requestedDeleteIds(
      DetachDocumentRequestDto request, Set<Integer> keepIds) {
    // Null ids and kept ids are dropped while order and duplicates remain; for example, delete [3,
    // null, 4, 3] with keep {4} gives [3, 3].
    if (request != null && request.getOutlineItemIdsToDelete() != null) {
      return request.getOutlineItemIdsToDelete().stream()
          .filter(id -> id != null && !keepIds.contains(id))
          .toList();
    }
    return List.of();
  }

  /**
   * Detects which existing items were moved to new positions (order_index changes).
   *
   * @param newOutline New outline from frontend
   * @param existingItemsById Map of existing items by ID
   * @return Set of item IDs that moved
   */
  public Set<Integer> detectMovedItemIds(
      FlatOutlineStructureDto newOutline, Map<Integer, ProposalOutlineItem> existingItemsById) {

    // A missing outline or section list yields an empty, immutable set.
    if (newOutline == null || newOutline.getSections() == null) {
      return Set.of();
    }

    Set<Integer> movedIds = new HashSet<>();

    for (FlatOutlineSectionDto section : newOutline.getSections()) {
      // A section without an id has no stored row to compare against, so it is never counted as
      // moved.
      if (section.getId() == null) {
        continue;
      }

      ProposalOutlineItem existing = existingItemsById.get(section.getId());
      // Ids not in existingItemsById are ignored, and Objects.equals compares the order indexes
      // without unboxing, so a null on either side counts as a change only if the other side
      // differs.
      if (existing != null && !Objects.equals(existing.getOrderIndex(), section.getOrderIndex())) {
        movedIds.add(section.getId());
      }
    }

    // The caller passes this set into autoLinkItemsToDocuments, which keeps only the moved items
    // that are still unlinked.
    return movedIds;
  }
}
