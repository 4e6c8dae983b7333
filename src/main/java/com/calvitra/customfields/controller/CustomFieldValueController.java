/*
 * Reads and bulk-writes the custom field values of one entity, identified by the entityType and
 * entityId in the class-level route. Each handler takes the workspace from the request context and
 * delegates to CustomFieldValueService. Only the write path also forwards the username. The PUT
 * reply is the list of value DTOs that the service returns.
 */
package com.calvitra.customfields.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.dto.UpdateCustomFieldValuesRequest;
import com.calvitra.customfields.service.CustomFieldValueService;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/custom-fields/{entityType}/{entityId}/values")
@AllArgsConstructor
public class CustomFieldValueController {

  private final CustomFieldValueService service;
  private final ContextManagerService contextManagerService;

  // Get values
  @GetMapping
  public List<CustomFieldValueDto> getValues(@PathVariable CustomFieldEntityType entityType,
                                             @PathVariable long entityId) {
    // entityId binds to a long, so a non-numeric segment fails before this line runs.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    return service.getValues(workspaceId, entityType, entityId);
  }

  // Bulk write values
  @PutMapping
  public List<CustomFieldValueDto> updateValues(@PathVariable CustomFieldEntityType entityType,
                                                @PathVariable long entityId,
                                                @Valid @RequestBody UpdateCustomFieldValuesRequest req) {
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();
    // @Valid enforces only the @NotNull on the outer list, so an empty values list reaches the
    // service unchanged.
    return service.updateValues(workspaceId, entityType, entityId, req, username);
  }

}
