/*
 * Serves GET requests for one entity's summary as JSON. It hands the bound entity type and numeric
 * id to the service and returns the result with status 200. Failures are not handled here: they
 * propagate to the package's controller advisor, which turns them into error bodies.
 */
package com.calvitra.entitysummary.controller;

import com.calvitra.entitysummary.dto.EntitySummaryResponse;
import com.calvitra.entitysummary.exception.EntitySummaryException;
import com.calvitra.entitysummary.service.EntitySummaryService;
import com.calvitra.entitysummary.type.SummaryEntityType;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The read endpoint for an entity's summary.
 */
@RestController
@RequestMapping("/api/entity-summaries")
@RequiredArgsConstructor
public class EntitySummaryController {

    private final EntitySummaryService entitySummaryService;

    /**
     * A non-numeric entityId fails binding before the service is called, like a type segment that
     * cannot be converted, and the advisor answers it as ENTITY_NOT_FOUND.
     */
    @GetMapping(value = "/{entityType}/{entityId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EntitySummaryResponse> getSummary(@PathVariable SummaryEntityType entityType,
                                                            @PathVariable int entityId)
            throws EntitySummaryException {
        // entityType binds through SummaryEntityTypeConverter.
        return ResponseEntity.ok(entitySummaryService.getSummary(entityType, entityId));
    }
}
