/*
 * Reads and assigns the style guide attached to another kind of entity, at
 * /nextgen/{entityType}/{id}/style-guide. GET returns the current assignment and PUT sets a new
 * one; both pass straight to EntityStyleGuideService and wrap the result in a 200 response. The
 * entityType path segment is bound to the AssignableEntityType enum, so Spring's conversion
 * rejects a value with no matching constant before either method runs.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.styleguide.dto.AssignEntityStyleGuideRequest;
import com.calvitra.styleguide.dto.EntityStyleGuideResponse;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.exception.UnsupportedStyleGuideEntityException;
import com.calvitra.styleguide.service.EntityStyleGuideService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class EntityStyleGuideController {

    /**
     * One path shared by GET and PUT, so reading and assigning address the same resource.
     */
    private static final String STYLE_GUIDE_PATH = "/{entityType}/{id}/style-guide";

    private final EntityStyleGuideService entityStyleGuideService;

    @GetMapping(STYLE_GUIDE_PATH)
    public ResponseEntity<EntityStyleGuideResponse> getStyleGuide(@PathVariable AssignableEntityType entityType,
                                                                  @PathVariable int id)
            throws UnsupportedStyleGuideEntityException, StyleGuideEntityNotFoundException {
        // Unlike the other controllers in this package, no workspace is read from the context
        // here; the service receives only the entity type and id.
        return ResponseEntity.ok(entityStyleGuideService.getStyleGuide(entityType, id));
    }

    @PutMapping(STYLE_GUIDE_PATH)
    public ResponseEntity<EntityStyleGuideResponse> assignStyleGuide(@PathVariable AssignableEntityType entityType,
                                                                     @PathVariable int id,
                                                                     @Valid @RequestBody AssignEntityStyleGuideRequest request)
            throws UnsupportedStyleGuideEntityException, StyleGuideEntityNotFoundException, StyleGuideNotFoundException {
        // @Valid makes Spring run bean validation on the body before this method is entered; only
        // styleGuideId is then forwarded.
        return ResponseEntity.ok(
                entityStyleGuideService.assign(entityType, id, request.styleGuideId()));
    }
}
