/*
 * Serves the activity feed of a record (an owner such as a proposal or contract) and of one entity
 * under it, as StyleGuideController serves the style guides' feeds. Types are the
 * ActivityEntityType names; an unknown one is refused by parseEntityType. The service takes the
 * workspace from the request context and checks the record is visible there before reading.
 */
package com.calvitra.activitylog.controller;

import com.calvitra.activitylog.dto.ActivityFeedResponseDto;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.service.ActivityFeedService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@RequestMapping(path = "/api/activity")
public class ActivityFeedController {

    /** The same default page as the style guides' feeds. */
    private static final String DEFAULT_ACTIVITY_PAGE_SIZE = "50";

    private final ActivityFeedService activityFeedService;

    @GetMapping("/{ownerType}/{ownerId}")
    public ResponseEntity<ActivityFeedResponseDto> getOwnerActivity(@PathVariable String ownerType,
                                                                    @PathVariable int ownerId,
                                                                    @RequestParam(defaultValue = "0") int offset,
                                                                    @RequestParam(defaultValue = DEFAULT_ACTIVITY_PAGE_SIZE) int pageSize) {
        return ResponseEntity.ok(activityFeedService.getOwnerFeed(
                ActivityEntityType.parseEntityType(ownerType), ownerId, offset, pageSize));
    }

    @GetMapping("/{ownerType}/{ownerId}/{entityType}/{entityId}")
    public ResponseEntity<ActivityFeedResponseDto> getEntityActivity(@PathVariable String ownerType,
                                                                     @PathVariable int ownerId,
                                                                     @PathVariable String entityType,
                                                                     @PathVariable int entityId,
                                                                     @RequestParam(defaultValue = "0") int offset,
                                                                     @RequestParam(defaultValue = DEFAULT_ACTIVITY_PAGE_SIZE) int pageSize) {
        return ResponseEntity.ok(activityFeedService.getEntityFeed(
                ActivityEntityType.parseEntityType(entityType), entityId,
                ActivityEntityType.parseEntityType(ownerType), ownerId, offset, pageSize));
    }
}
