/*
 * Decides which conversation each Visi request writes to, stores completed turns, and serves the
 * caller's list, detail, rename, delete and clear operations, with all persistence done by the
 * repository. Client-supplied ids pass an ownership check before use. Turn storage and clearing
 * coordinate through two things they share: the row lock taken by lockForAppend and the clear
 * revision. A caller reads the revision before generating an answer and passes it to appendTurn. A
 * clear locks the same row, advances the revision and then deletes turns, so an answer that
 * finishes after a clear finds a different revision and is discarded.
 */
package com.calvitra.visi.conversation.service;

import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.visi.conversation.dto.VisiConversationDetail;
import com.calvitra.visi.conversation.dto.VisiConversationExchange;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.conversation.dto.VisiConversationTarget;
import com.calvitra.visi.conversation.exception.VisiConversationNotFoundException;
import com.calvitra.visi.conversation.exception.VisiConversationNotOnThisPageException;
import com.calvitra.visi.conversation.repository.VisiConversationRepository;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The owner-scoped core of the Visi conversation memory.
 *
 * <p>Client-supplied conversation identifiers are only honoured once they have been
 * ownership-checked against the user; a mismatch raises an exception rather than implicitly
 * minting a new conversation.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class VisiConversationService {

  /** How many persisted turns are replayed to the model as conversation history. */
  public static final int HISTORY_WINDOW_TURNS = 10;

  /** How many times a turn insert is tried before the turn is given up. */
  private static final int APPEND_ATTEMPTS = 3;

  /**
   * Holds every conversation read and write; the service keeps no state beyond these two
   * repositories.
   */
  VisiConversationRepository repository;
  /**
   * Used only to resolve workspace user ids by workspace and username.
   */
  WorkspaceUsersRepository workspaceUsersRepository;

  /** Resolves the workspace user id of the given user; empty when there is none. */
  public Optional<Integer> findWorkspaceUserId(int workspaceId, String username) {
    // Pure delegation with no caching; each call queries the repository.
    return workspaceUsersRepository.findWorkspaceUserId(workspaceId, username);
  }

  /**
   * Resolves which conversation a request is writing to, enforcing ownership and, for a
   * client-supplied identifier, that the conversation belongs to the request's target.
   *
   * <p>The decision tree is precedence-ordered:
   *
   * <ol>
   *   <li>an explicit identifier always wins, and an identifier that is not owned by the caller
   *       is refused rather than silently replaced by a new conversation;
   *   <li>with no identifier, an explicit {@code startNewConversation} intent creates a
   *       conversation for the target;
   *   <li>with neither, the target's current conversation is reused, and only when none exists
   *       is a new one created.
   * </ol>
   *
   * @throws VisiConversationNotFoundException when a supplied identifier is not owned by the user
   * @throws VisiConversationNotOnThisPageException when a supplied identifier does not belong to
   *     the target
   */
  @Transactional(rollbackFor = SQLException.class)
  public int resolve(
      VisiConversationTarget target, Integer requestedId, boolean startNewConversation)
      throws VisiConversationNotFoundException, VisiConversationNotOnThisPageException {
    // Ownership is checked before page membership, so an id owned by someone else always surfaces
    // as not found, never as not on this page.
    if (requestedId != null) {
      requireOwner(requestedId, target.workspaceUserId());
      requireOnThisPage(requestedId, target);
      // The supplied id comes back unchanged; nothing is written on this branch.
      return requestedId;
    }
    // Reached only without an id, so an id plus startNewConversation still reuses the id:
    // requestedId 42 with the flag set returns 42.
    if (startNewConversation) {
      return repository.create(target);
    }
    // orElseGet creates lazily, so create runs only when findCurrentId is empty, and both calls
    // share one transaction.
    return repository.findCurrentId(target).orElseGet(() -> repository.create(target));
  }

  /**
   * Appends one completed turn to a conversation the caller has already resolved.
   *
   * <p>The call refuses to write unless the conversation's clear revision still matches the value
   * the caller read before generation started, so an answer that finishes after a clear does not
   * re-populate the history the user has just wiped. A rejected turn is only logged.
   *
   * @return the stored turn's {@code seq}, or {@code null} when the clear revision has moved on or
   *     the turn could not be stored
   */
  @Transactional(rollbackFor = SQLException.class)
  public Integer appendTurn(
      int conversationId,
      Integer expectedClearRevision,
      String userPrompt,
      String assistantResponse,
      String citations) {
    // Take the same row lock a clear takes before reading the revision, so a clear either lands
    // first (and the check below sees it) or waits until this turn is stored.
    repository.lockForAppend(conversationId);

    // Passes only when a revision exists and equals the expected one; an unknown conversation
    // gives empty and a null expectation never matches. Example: the caller read 3, a clear moved
    // it to 4, 4 does not equal 3, so nothing is stored.
    if (!repository
        .findClearRevision(conversationId)
        .filter(current -> current.equals(expectedClearRevision))
        .isPresent()) {
      log.debug(
          "Visi conversation {} moved on while its turn was being answered, so the answer was not stored",
          conversationId);
      // Callers get the same null here as when all insert attempts fail, so the two cases are
      // indistinguishable to them.
      return null;
    }
    // Up to three inserts, all inside this transaction while the row lock from lockForAppend is
    // still held.
    for (int attempt = 1; attempt <= APPEND_ATTEMPTS; attempt++) {
      Integer seq = repository.appendTurn(conversationId, userPrompt, assistantResponse, citations);
      if (seq != null) {
        // touch runs only after a turn was actually stored.
        repository.touch(conversationId);
        return seq;
      }
      // A null seq means the insert was rejected for its sequence number; try again.
      log.warn(
          "Visi conversation {} rejected a turn sequence on attempt {} of {}",
          conversationId,
          attempt,
          APPEND_ATTEMPTS);
    }
    // Reached only after all three attempts returned null; the turn is dropped and null returned.
    log.error(
        "Visi conversation {} dropped a completed turn: it could not be stored in {} attempts,"
            + " so an answer the user saw is missing from their history",
        conversationId,
        APPEND_ATTEMPTS);
    return null;
  }

  /**
   * Gives a conversation its generated name, provided the repository still accepts it for the
   * given clear revision. A rejected title is only logged at debug.
   */
  @Transactional(rollbackFor = SQLException.class)
  public void nameIfUnnamed(int conversationId, int clearRevision, String title) {
    // The repository alone decides acceptance from the id, revision and title; a refusal raises
    // nothing, so the asynchronous titler never fails on it.
    if (!repository.nameIfUnnamed(conversationId, clearRevision, title)) {
      log.debug(
          "Visi conversation {} was named or cleared before its generated title arrived",
          conversationId);
    }
  }

  /** Finds the conversation visible for the target; empty when there is none. */
  public Optional<Integer> findVisibleId(VisiConversationTarget target) {
    // Pure delegation to the repository's visibility rule for the target.
    return repository.findVisibleId(target);
  }

  /**
   * Loads the most recent {@link #HISTORY_WINDOW_TURNS} exchanges of a conversation for replay as
   * conversation history.
   */
  public List<VisiConversationExchange> historyWindow(int conversationId) {
    // The window size is fixed at HISTORY_WINDOW_TURNS, 10, with no per-call override.
    return repository.recentExchanges(conversationId, HISTORY_WINDOW_TURNS);
  }

  /** Lists the caller's conversations on one surface. */
  public List<VisiConversationSummary> list(
      int workspaceUserId, VisiConversationSurface surface, String pageId, String identityDigest) {
    // The surface is passed by its enum name, for example "EVERYWHERE"; pageId and identityDigest
    // are forwarded unchecked.
    return repository.list(workspaceUserId, surface.name(), pageId, identityDigest);
  }

  /**
   * Loads one conversation with its details, ownership-enforced.
   *
   * @throws VisiConversationNotFoundException when the conversation is not owned by this user or
   *     cannot be found
   */
  public VisiConversationDetail get(int conversationId, int workspaceUserId)
      throws VisiConversationNotFoundException {
    // Checked first, so a conversation that passes ownership but has no detail row still throws
    // the same not-found exception.
    requireOwner(conversationId, workspaceUserId);
    return repository
        .findDetail(conversationId)
        .orElseThrow(() -> new VisiConversationNotFoundException(conversationId));
  }

  /**
   * Sets the user-chosen name on an owned conversation.
   *
   * @throws VisiConversationNotFoundException when the rename was not applied
   */
  @Transactional(rollbackFor = SQLException.class)
  public void rename(int conversationId, int workspaceUserId, String title)
      throws VisiConversationNotFoundException {
    // Ownership is enforced inside the repository call through workspaceUserId; any false result
    // is reported as not found.
    if (!repository.rename(conversationId, workspaceUserId, title)) {
      throw new VisiConversationNotFoundException(conversationId);
    }
  }

  /**
   * Deletes an owned conversation.
   *
   * @throws VisiConversationNotFoundException when the delete was not applied
   */
  @Transactional(rollbackFor = SQLException.class)
  public void delete(int conversationId, int workspaceUserId)
      throws VisiConversationNotFoundException {
    // As with rename, ownership is part of the repository delete, and any unapplied delete becomes
    // not found.
    if (!repository.delete(conversationId, workspaceUserId)) {
      throw new VisiConversationNotFoundException(conversationId);
    }
  }

  /**
   * Clears an owned conversation's messages without deleting the conversation: the clear
   * revision is advanced, so an answer still being generated is not stored, and the existing
   * turns are deleted.
   *
   * @throws VisiConversationNotFoundException when the conversation could not be marked cleared
   */
  @Transactional(rollbackFor = SQLException.class)
  public void clearMessages(int conversationId, int workspaceUserId)
      throws VisiConversationNotFoundException {
    // Take the row lock the turn writer takes, so a turn being stored finishes before the delete.
    repository.lockForAppend(conversationId);

    // The revision is advanced before turns are deleted, so an appendTurn waiting on the lock sees
    // the new revision once this transaction ends and stores nothing. A false result throws before
    // any turn is removed.
    if (!repository.markCleared(conversationId, workspaceUserId)) {
      throw new VisiConversationNotFoundException(conversationId);
    }
    // Only the turns go; the conversation row and its other data stay.
    repository.deleteTurns(conversationId);
  }

  /**
   * Clears the visible {@link VisiConversationSurface#EVERYWHERE} conversation of the target.
   * It is a no-op for any other surface, and when no such conversation exists.
   */
  @Transactional(rollbackFor = SQLException.class)
  public void clearCurrent(VisiConversationTarget target) {
    // Only the EVERYWHERE surface is cleared; any other surface returns silently with no lock
    // taken.
    if (target.surface() != VisiConversationSurface.EVERYWHERE) {
      return;
    }
    // No caller-supplied id here, so ownership rests on markCleared receiving
    // target.workspaceUserId.
    Optional<Integer> current = repository.findVisibleId(target);
    if (current.isEmpty()) {
      return;
    }
    // Same lock-then-mark-then-delete order as clearMessages, with the same effect on an in-flight
    // turn.
    repository.lockForAppend(current.get());
    // A false result is ignored rather than thrown, so clearCurrent never raises not found.
    if (repository.markCleared(current.get(), target.workspaceUserId())) {
      repository.deleteTurns(current.get());
    }
  }

  /** The conversation's current clear revision, or empty when there is none. */
  public Optional<Integer> findClearRevision(int conversationId) {
    // Exposes the revision that appendTurn expects its caller to have read before generation.
    return repository.findClearRevision(conversationId);
  }

  /**
   * A client-supplied conversation id is only trusted once ownership is confirmed; "not found" and
   * "not owned" raise the same error.
   */
  private void requireOwner(int conversationId, int workspaceUserId)
      throws VisiConversationNotFoundException {
    // Shared by resolve and get; not found and not owned are both reported through this one
    // exception.
    if (!repository.isOwnedBy(conversationId, workspaceUserId)) {
      throw new VisiConversationNotFoundException(conversationId);
    }
  }

  /** An owned conversation is still refused for a target it does not belong to. */
  private void requireOnThisPage(int conversationId, VisiConversationTarget target)
      throws VisiConversationNotOnThisPageException {
    // Reached in resolve only after requireOwner has passed, so this error implies the caller owns
    // the conversation.
    if (!repository.belongsTo(conversationId, target)) {
      throw new VisiConversationNotOnThisPageException(conversationId);
    }
  }
}
