/*
 * Resolves which of the current user's workspaces holds a given entity, optionally narrowed to a
 * sub-entity, and returns that resolution together with the workspace's name. The username comes
 * from the request context, and the repository lists that user's workspaces. Only their ids go to
 * NextgenEntityManager. The name is then looked up in the list already fetched, so the repository
 * is read once per request.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.SubEntityTypeEnum;
import com.calvitra.nextgen.dto.EntityWorkspaceResolution;
import com.calvitra.nextgen.dto.EntityWorkspaceResponse;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.systemadmin.repository.WorkspaceRepository;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class EntityWorkspaceController {

  private final NextgenEntityManager nextgenEntityManager;

  @Qualifier("SystemAdminWorkspaceRepository")
  private final WorkspaceRepository workspaceRepository;

  private final ContextManagerService contextManagerService;

  @GetMapping("/entity-workspace")
  public ResponseEntity<EntityWorkspaceResponse> resolveEntityWorkspace(
          @RequestParam EntityTypeEnum entityType,
          @RequestParam int entityId,
          @RequestParam(required = false) SubEntityTypeEnum subEntityType,
          @RequestParam(required = false) Integer subEntityId) throws SQLException {

    // A sub-entity type without its id gives 400 with an empty body. An id without a type is not
    // rejected here and goes on to the resolver.
    if (subEntityType != null && subEntityId == null) {
      return ResponseEntity.badRequest().build();
    }

    String username = contextManagerService.getContext().getUsername();
    // The full records are kept because the name lookup below reads from this same list.
    List<WorkspacesRecord> candidateWorkspaces = workspaceRepository.getUserWorkspaces(username);
    List<Integer> candidateWorkspaceIds = candidateWorkspaces.stream()
            .map(WorkspacesRecord::getId)
            .toList();

    EntityWorkspaceResolution resolution = nextgenEntityManager.resolveWorkspaceForEntity(
            candidateWorkspaceIds, entityId, entityType, subEntityType, subEntityId);

    // Without a workspace id the name stays null. If the id is missing from the candidate list,
    // the name is also null rather than an error. Example: the resolver returns 7 while the user's
    // workspaces are 3 and 5.
    String workspaceName = (resolution.workspaceId() == null) ? null :
            findWorkspaceName(candidateWorkspaces, resolution.workspaceId())
                    .orElse(null);

    return ResponseEntity.ok(EntityWorkspaceResponse.from(resolution, workspaceName));
  }

  /**
   * Uses equals because the id is a boxed Integer. If the list ever held duplicate ids, the first
   * record's name would be returned.
   */
  private Optional<String> findWorkspaceName(List<WorkspacesRecord> candidateWorkspaces, Integer workspaceId) {
    return candidateWorkspaces.stream()
            .filter(workspace -> workspace.getId().equals(workspaceId))
            .map(WorkspacesRecord::getWorkspaceName)
            .findFirst();
  }
}
