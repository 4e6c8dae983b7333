/*
 * Manages per-user soft locks on style guides, which StyleGuideEditService.saveStyleGuide requires
 * before it writes. Guides are addressed by workspace and UUID and resolved to internal ids before
 * the repository's lock calls. On success lock returns the guide's current details, and
 * releaseAllLocksForUser also clears the user's term list locks.
 */
package com.calvitra.styleguide.service;

import com.calvitra.styleguide.dto.StyleGuideDetails;
import com.calvitra.styleguide.exception.StyleGuideLockedException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.repository.TermListRepository;

import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Takes and releases the soft locks on style guides.
 */
@Service
@AllArgsConstructor
public class StyleGuideLockService {

  private final StyleGuideRepository styleGuideRepository;
  private final StyleGuideService styleGuideService;
  private final TermListRepository termListRepository;

  /**
   * Locks the guide and returns its state. A guide someone else holds is refused
   * and the holder named.
   */
  public StyleGuideDetails lock(int workspaceId, UUID styleGuideUuid, String username)
      throws StyleGuideNotFoundException, StyleGuideLockedException {

    int styleGuideId = findStyleGuideId(workspaceId, styleGuideUuid);

    // A false result means the lock was not taken on this attempt.
    if (!styleGuideRepository.lock(styleGuideId, username)) {
      // If nobody holds the lock any more, it may have been released since the
      // first attempt, so try once more before refusing.
      Optional<String> holder = styleGuideRepository.findLockHolder(styleGuideId);
      // Retries only when no holder is found; a found holder, or a failed retry, leads to refusal.
      // The holder reported is the one just read or, if none, a fresh read, and it may be null if
      // the lock was freed again in between.
      if (holder.isPresent() || !styleGuideRepository.lock(styleGuideId, username)) {
        throw new StyleGuideLockedException(holder.or(() -> styleGuideRepository.findLockHolder(styleGuideId))
          .orElse(null));
      }
    }
    // Details are read after locking, so the caller starts from the state current at lock time.
    return styleGuideService.getStyleGuide(workspaceId, styleGuideUuid);
  }

  /** Releases the user's lock on the guide. */
  public void unlock(int workspaceId, UUID styleGuideUuid, String username) throws StyleGuideNotFoundException {
    // Resolving the id first makes an unknown guide fail with StyleGuideNotFoundException.
    styleGuideRepository.unlock(findStyleGuideId(workspaceId, styleGuideUuid), username);
  }

  /**
   * Releases every lock the user holds on style guides and term lists.
   */
  public void releaseAllLocksForUser(String username) {
    // Takes only the username, so the user's locks in every workspace are released, style guides
    // before term lists.
    styleGuideRepository.releaseLocksForUser(username);
    termListRepository.releaseLocksForUser(username);
  }

  private int findStyleGuideId(int workspaceId, UUID styleGuideUuid) throws StyleGuideNotFoundException {
    return styleGuideRepository.findId(workspaceId, styleGuideUuid)
      .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));
  }
}
