/*
 * Decides the visibility of collections and who can edit them. Visibility comes from the request
 * when set, otherwise from a default. validate applies only to collections that end up
 * workspace-wide: it checks the requested editors and blocks local files when the workspace
 * forbids sharing them. saveEditors then syncs the stored editor set with the request and returns
 * the ids that were newly added.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionActor;
import com.calvitra.collection.domain.CollectionRequest;
import com.calvitra.collection.domain.CollectionVisibility;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.collection.exception.CollectionErrorCode;
import com.calvitra.collection.exception.CollectionException;
import com.calvitra.collection.repository.CollectionEditorRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CollectionSharingService {
  private final CollectionEditorRepository collectionEditorRepository;
  private final RagDocumentRepository ragDocumentRepository;
  private final CollectionViewers collectionViewers;

  public CollectionVisibility visibilityOnCreate(CollectionRequest request) {
    // A new collection with no visibility in the request becomes WORKSPACE.
    return request.getVisibility() == null ? CollectionVisibility.WORKSPACE : request.getVisibility();
  }

  /**
   * An existing collection keeps its stored visibility unless the request sets one, and a stored
   * null counts as PRIVATE.
   */
  public CollectionVisibility visibilityAfter(Collection existing, CollectionRequest request) {
    if (request.getVisibility() != null) {
      return request.getVisibility();
    }
    return existing.getVisibility() == null ? CollectionVisibility.PRIVATE : existing.getVisibility();
  }

  public void validate(Collection existing, CollectionRequest request, CollectionActor actor) {
    // Collections that are not workspace-wide after the change need no editor or sharing checks.
    if (visibilityAfter(existing, request) != CollectionVisibility.WORKSPACE) {
      return;
    }

    // A null editor list means the editors are left unchanged, so there is nothing to check.
    if (request.getEditorIds() != null) {
      requireValidEditors(existing.getWorkspaceUserId(), request.getEditorIds());
    }

    if (!collectionViewers.localFileSharingAllowed(actor.workspaceId()) && introducesLocalFiles(existing, request)) {
      throw new CollectionException(CollectionErrorCode.LOCAL_FILES_NOT_ALLOWED);
    }
  }

  // Local files become shared either by being added, or by being kept while the collection turns workspace-wide
  private boolean introducesLocalFiles(Collection existing, CollectionRequest request) {
    if (addsLocalFile(request)) {
      return true;
    }
    // Moving a PRIVATE collection to WORKSPACE while keeping local document 5 counts as
    // introducing it. A collection that is already WORKSPACE only introduces local files through
    // new additions.
    return existing.getVisibility() != CollectionVisibility.WORKSPACE && keepsLocalFile(existing, request);
  }

  public Set<Integer> saveEditors(Collection existing, CollectionRequest request, CollectionActor actor) {
    // A private collection loses all its editors, whatever editor ids the request carries.
    if (visibilityAfter(existing, request) == CollectionVisibility.PRIVATE) {
      collectionEditorRepository.removeAllEditors(existing.getId());
      return Set.of();
    }
    if (request.getEditorIds() == null) {
      return Set.of();
    }

    // With requested {1,2,3} and current {2,4}, editors 1 and 3 are added with the actor recorded,
    // 4 is removed, and {1,3} is returned.
    Set<Integer> requested = new HashSet<>(request.getEditorIds());
    Set<Integer> current = collectionEditorRepository.editorIdsOf(existing.getId());

    Set<Integer> added = difference(requested, current);
    collectionEditorRepository.addEditors(existing.getId(), added, actor.workspaceUserId());
    collectionEditorRepository.removeEditors(existing.getId(), difference(current, requested));
    return added;
  }

  private void requireValidEditors(int ownerId, List<Integer> editorIds) {
    // The null test must come first, because comparing a null Integer with the int ownerId would
    // unbox it and throw.
    if (editorIds.stream().anyMatch(id -> id == null || id == ownerId)) {
      throw new CollectionException(CollectionErrorCode.INVALID_EDITORS);
    }
    // Duplicates collapse in the set, and every remaining id must be returned as a licensed member
    // of the owner's workspace.
    Set<Integer> requested = new HashSet<>(editorIds);
    if (!collectionEditorRepository.licensedMembersOfOwnersWorkspace(ownerId, requested).containsAll(requested)) {
      throw new CollectionException(CollectionErrorCode.INVALID_EDITORS);
    }
  }

  private static boolean addsLocalFile(CollectionRequest request) {
    return filesOf(request).stream()
        .anyMatch(file -> file.getRagDocumentId() == null && file.getFileSourceEnum() == FileSourceEnum.LOCAL);
  }

  private boolean keepsLocalFile(Collection existing, CollectionRequest request) {
    // Only ids that refer to existing documents are kept. Ids that do not belong to this
    // collection match nothing below.
    Set<Integer> keptIds = filesOf(request).stream()
        .map(FileUploadDTO::getRagDocumentId)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    return ragDocumentRepository.getDocumentsForCollection(existing.getId()).stream()
        .anyMatch(document -> keptIds.contains(document.getId())
            && document.getSource() == RagDocumentSource.LOCAL);
  }

  private static List<FileUploadDTO> filesOf(CollectionRequest request) {
    return request.getFiles() == null ? List.of() : request.getFiles();
  }

  private static Set<Integer> difference(Set<Integer> from, Set<Integer> remove) {
    // Works on a copy, so neither input set is changed.
    Set<Integer> result = new HashSet<>(from);
    result.removeAll(remove);
    return result;
  }
}
