/*
 * Checks whether a principal may read the stream of one Matrix Shred run. It requires a workspace
 * on the principal, parses the run's resource id as the Matrix Shred id, and looks up that Matrix
 * Shred's owner within the workspace. The adapter for the owner type then makes the decision.
 * Malformed ids and Matrix Shreds outside the workspace end as UnknownRunException; a missing
 * workspace or an adapter denial ends as SseAccessDeniedException.
 */
package com.calvitra.matrixshred.sse;

import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.exception.SseAccessDeniedException;
import com.calvitra.sse.exception.UnknownRunException;
import com.calvitra.sse.security.FlowAccessPolicy;
import com.calvitra.sse.security.SsePrincipal;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Decides whether a request for the Matrix Shred Event Stream Flow may read one Matrix Shred.
 *
 * <p>Resolves the workspace-scoped Matrix Shred the run belongs to and asks the entity adapter for
 * the Matrix Shred's owner type whether the workspace may access that owner.
 */
@Component
@RequiredArgsConstructor
public class MatrixShredAccessPolicy implements FlowAccessPolicy {

  private final MatrixShredRunRepository runRepository;
  private final MatrixShredEntityAdapters adapters;

  @Override
  public void requireReadable(SsePrincipal principal, RunReference run) {
    Integer workspaceId = principal.workspaceId();
    if (workspaceId == null) {
      // A Matrix Shred lives in a workspace; without one there is nothing to resolve.
      throw new SseAccessDeniedException("Matrix Shred stream requires a workspace-scoped session");
    }
    // The id is parsed before the repository lookup, so an id such as "abc" fails as an unknown
    // run without a query.
    int matrixShredId = parseMatrixShredId(run.resource().resourceId());
    // A Matrix Shred in another workspace is reported the same way as one that does not exist,
    // so the difference is not exposed.
    MatrixShredRunRepository.Owner owner = runRepository
      .findOwner(matrixShredId, workspaceId)
      .orElseThrow(() -> new UnknownRunException(
        "No Matrix Shred " + matrixShredId + " is visible in workspace " + workspaceId));
    // The workspace checked here is the principal's, the same one the owner was just found in.
    try {
      // Only a domain denial is turned into an access denial; other exceptions propagate.
      adapters.forType(owner.type()).assertAccess(workspaceId, owner.id());
    } catch (MatrixShredException denied) {
      // The message names the owner's type, never its id.
      throw new SseAccessDeniedException(
        "No access to the " + owner.type().getDisplayName() + " behind Matrix Shred " + matrixShredId);
    }
  }

  /**
   * The run's resource id is the Matrix Shred id as a string. A malformed one is not an
   * authorization failure but an {@link UnknownRunException}.
   */
  private static int parseMatrixShredId(String resourceId) {
    try {
      // Integer.parseInt accepts a leading sign, so "-5" parses to -5 and is looked up like any
      // other id; null, or a value outside the int range, throws NumberFormatException.
      return Integer.parseInt(resourceId);
    } catch (NumberFormatException malformed) {
      throw new UnknownRunException("Malformed Matrix Shred resource id: " + resourceId);
    }
  }
}
