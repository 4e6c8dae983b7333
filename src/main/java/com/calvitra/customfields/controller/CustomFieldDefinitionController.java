/*
 * Exposes REST routes for listing, creating, updating, previewing deletion of, deleting and
 * reordering custom field definitions for one entity type. Every handler reads the workspace id
 * from the current context held by ContextManagerService, never from the path or body, and passes
 * it to CustomFieldDefinitionService as the first argument. Spring converts the {entityType}
 * segment to a CustomFieldEntityType constant by name. An unknown name, or a body that fails
 * @Valid, is rejected before the handler runs, so the service is never called.
 */
package com.calvitra.customfields.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.CreateCustomFieldRequest;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.DeleteFieldPreviewDto;
import com.calvitra.customfields.dto.ReorderCustomFieldsRequest;
import com.calvitra.customfields.dto.UpdateCustomFieldRequest;
import com.calvitra.customfields.service.CustomFieldDefinitionService;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mounted under /api. The list route sits at /api/custom-fields, while every write route and the
 * delete preview carry the extra /admin prefix.
 */
@RestController
@RequestMapping("/api")
@AllArgsConstructor
public class CustomFieldDefinitionController {

  /**
   * Holds all the logic; the handlers only resolve context values and forward the call.
   */
  private final CustomFieldDefinitionService service;
  private final ContextManagerService contextManagerService;

  // List definitions
  @GetMapping("/custom-fields/{entityType}")
  public List<CustomFieldDefinitionDto> getDefinitions(@PathVariable CustomFieldEntityType entityType) {
    // The workspace always comes from the request context, so a client cannot name another
    // workspace in the URL.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    return service.getDefinitions(workspaceId, entityType);
  }

  // Create definition (admin)
  @PostMapping("/admin/custom-fields/{entityType}")
  @ResponseStatus(HttpStatus.CREATED)
  public CustomFieldDefinitionDto createDefinition(@PathVariable CustomFieldEntityType entityType,
                                                   @Valid @RequestBody CreateCustomFieldRequest req) {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    // Only creation forwards the username; update, delete and reorder pass no user.
    String username = contextManagerService.getContext().getUsername();
    // The @ResponseStatus annotation makes a successful call return 201 instead of 200.
    return service.createDefinition(workspaceId, entityType, req, username);
  }

  // Update definition (admin)
  @PutMapping("/admin/custom-fields/{entityType}/{fieldId}")
  public CustomFieldDefinitionDto updateDefinition(@PathVariable CustomFieldEntityType entityType,
                                                   @PathVariable long fieldId,
                                                   @Valid @RequestBody UpdateCustomFieldRequest req) {
    // UpdateCustomFieldRequest has no fieldType component, so this route can never change a
    // field's type.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    return service.updateDefinition(workspaceId, entityType, fieldId, req);
  }

  // Preview delete (admin)
  @GetMapping("/admin/custom-fields/{entityType}/{fieldId}/delete-preview")
  public DeleteFieldPreviewDto previewDelete(@PathVariable CustomFieldEntityType entityType,
                                             @PathVariable long fieldId) {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    // A read-only GET paired with the DELETE route below; it returns the field id and its
    // affectedRecordCount.
    return service.previewDelete(workspaceId, entityType, fieldId);
  }

  // Delete definition (admin)
  @DeleteMapping("/admin/custom-fields/{entityType}/{fieldId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteDefinition(@PathVariable CustomFieldEntityType entityType,
                               @PathVariable long fieldId) {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    // Returns nothing, and the @ResponseStatus annotation sends 204 with an empty body.
    service.deleteDefinition(workspaceId, entityType, fieldId);
  }

  // Reorder definitions (admin)
  @PutMapping("/admin/custom-fields/{entityType}/order")
  public List<CustomFieldDefinitionDto> reorderDefinitions(@PathVariable CustomFieldEntityType entityType,
                                                           @Valid @RequestBody ReorderCustomFieldsRequest req) {
    // The literal "order" segment is more specific than {fieldId}, so Spring routes PUT .../order
    // here rather than to updateDefinition.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    // Only the id list is forwarded. It is non-null by @NotNull but may be empty.
    return service.reorderDefinitions(workspaceId, entityType, req.fieldIds());
  }

}
