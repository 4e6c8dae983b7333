/*
 * REST API for the style guides of the caller's workspace, under /api/style-guides. Each handler
 * takes the workspace id from ContextManagerService, plus the username for operations that change
 * state, and hands off to one of four services. Reads go to StyleGuideService, and create, save
 * and set-default go to StyleGuideEditService. Lock and unlock go to StyleGuideLockService, while
 * delete and usage go to StyleGuideDeleteService. Style guides are addressed by UUID. The
 * controller holds no state of its own beyond the injected services.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.activitylog.dto.ActivityFeedResponseDto;
import com.calvitra.common.ContextManagerService;
import com.calvitra.styleguide.dto.StyleGuideDetails;
import com.calvitra.styleguide.dto.StyleGuideListTerms;
import com.calvitra.styleguide.dto.StyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideUpdateRequest;
import com.calvitra.styleguide.dto.StyleGuideUsage;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideLockedException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.service.StyleGuideDeleteService;
import com.calvitra.styleguide.service.StyleGuideEditService;
import com.calvitra.styleguide.service.StyleGuideLockService;
import com.calvitra.styleguide.service.StyleGuideService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@RequestMapping(path = "/api/style-guides")
public class StyleGuideController {

	/**
	 * Kept as a String because an annotation's defaultValue must be a constant string; Spring
	 * converts it to int. Both activity endpoints share it, so their default page is 50 entries.
	 */
	private static final String DEFAULT_ACTIVITY_PAGE_SIZE = "50";

	private final StyleGuideService styleGuideService;
	private final StyleGuideLockService styleGuideLockService;
	private final StyleGuideEditService styleGuideEditService;
	private final StyleGuideDeleteService styleGuideDeleteService;
	private final ContextManagerService contextManagerService;

	@GetMapping
	public ResponseEntity<List<StyleGuideSummary>> getStyleGuides() {
		// The workspace is always taken from the caller's context, never from the request, in
		// every handler below.
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		return ResponseEntity.ok(styleGuideService.getStyleGuides(workspaceId));
	}

	@GetMapping("/list-counts")
	public ResponseEntity<Map<StyleGuideListType, Integer>> getListCounts() {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// Returns a map keyed by list type with counts computed by the service; this handler adds
		// nothing to it.
		return ResponseEntity.ok(styleGuideService.getListCounts(workspaceId));
	}

	@GetMapping("/new")
	public ResponseEntity<StyleGuideDetails> getNewStyleGuide() {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// The literal /new path is more specific than /{id}, so Spring routes it here instead of
		// trying to parse "new" as a UUID.
		return ResponseEntity.ok(styleGuideService.getNewStyleGuide(workspaceId));
	}

	@PostMapping
	public ResponseEntity<StyleGuideDetails> createStyleGuide(@RequestBody StyleGuideUpdateRequest request)
			throws StyleGuideNotFoundException, StyleGuideValidationException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// getContext() is called once per value here, rather than being read once into a local as
		// TermListController does.
		String username = contextManagerService.getContext().getUsername();
		// Creation answers 201 Created with the new guide's details in the body; no Location
		// header is set.
		return ResponseEntity.status(HttpStatus.CREATED)
				.body(styleGuideEditService.createStyleGuide(workspaceId, request, username));
	}

	@GetMapping("/{id}")
	public ResponseEntity<StyleGuideDetails> getStyleGuide(@PathVariable UUID id)
			throws StyleGuideNotFoundException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// A UUID that doesn't parse fails conversion before this method runs; an unknown one comes
		// back from the service as StyleGuideNotFoundException.
		return ResponseEntity.ok(styleGuideService.getStyleGuide(workspaceId, id));
	}

	@PutMapping("/{id}")
	public ResponseEntity<StyleGuideDetails> saveStyleGuide(@PathVariable UUID id,
														   @RequestBody StyleGuideUpdateRequest request)
			throws StyleGuideNotFoundException, StyleGuideValidationException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		String username = contextManagerService.getContext().getUsername();
		// Save takes the same request type as create, but the target guide comes from the path id
		// and the answer is a plain 200.
		return ResponseEntity.ok(styleGuideEditService.saveStyleGuide(workspaceId, id, request, username));
	}

	@GetMapping("/{id}/copy")
	public ResponseEntity<StyleGuideDetails> getStyleGuideCopy(@PathVariable UUID id)
			throws StyleGuideNotFoundException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();

		// Served by the read service with GET, unlike creation, which goes through the edit
		// service.
		return ResponseEntity.ok(styleGuideService.getStyleGuideCopy(workspaceId, id));
	}

	@PostMapping("/{id}/default")
	public ResponseEntity<StyleGuideDetails> setDefaultStyleGuide(@PathVariable UUID id)
			throws StyleGuideNotFoundException, StyleGuideValidationException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		String username = contextManagerService.getContext().getUsername();
		// POST with no body: the path id alone selects which guide becomes the workspace default.
		return ResponseEntity.ok(styleGuideEditService.setDefaultStyleGuide(workspaceId, id, username));
	}

	@DeleteMapping("/{id}")
	public ResponseEntity<Void> deleteStyleGuide(@PathVariable UUID id)
			throws StyleGuideNotFoundException, StyleGuideValidationException, StyleGuideLockedException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		String username = contextManagerService.getContext().getUsername();
		// Delete can also fail with StyleGuideLockedException or StyleGuideValidationException,
		// which propagate unchanged.
		styleGuideDeleteService.deleteStyleGuide(workspaceId, id, username);
		// On success the response is 204 with no body.
		return ResponseEntity.noContent().build();
	}

	@GetMapping("/{id}/usage")
	public ResponseEntity<StyleGuideUsage> getStyleGuideUsage(@PathVariable UUID id)
			throws StyleGuideNotFoundException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// Usage is served by the same service as delete.
		return ResponseEntity.ok(styleGuideDeleteService.getUsage(workspaceId, id));
	}

	@PostMapping("/{id}/lock")
	public ResponseEntity<StyleGuideDetails> lockStyleGuide(@PathVariable UUID id)
			throws StyleGuideNotFoundException, StyleGuideLockedException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		String username = contextManagerService.getContext().getUsername();
		// Lock returns the guide's details and can fail with StyleGuideLockedException. Unlock
		// below declares no such exception and returns 204.
		return ResponseEntity.ok(styleGuideLockService.lock(workspaceId, id, username));
	}

	@PostMapping("/{id}/unlock")
	public ResponseEntity<Void> unlockStyleGuide(@PathVariable UUID id) throws StyleGuideNotFoundException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		String username = contextManagerService.getContext().getUsername();
		// The username is passed so the lock service knows who is releasing the lock.
		styleGuideLockService.unlock(workspaceId, id, username);
		return ResponseEntity.noContent().build();
	}

	@GetMapping("/lists/{type}")
	public ResponseEntity<List<StyleGuideListTerms>> getLists(@PathVariable StyleGuideListType type) {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// This covers every guide in the workspace for one list type. The type segment is bound to
		// StyleGuideListType, and "lists" is matched literally ahead of /{id}.
		return ResponseEntity.ok(styleGuideService.getAllListTerms(workspaceId, type));
	}

	@GetMapping("/{id}/lists/{type}")
	public ResponseEntity<List<StyleGuideListTerms>> getListTerms(@PathVariable UUID id,
			@PathVariable StyleGuideListType type) throws StyleGuideNotFoundException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// Same query narrowed to one guide; an unknown guide id raises
		// StyleGuideNotFoundException.
		return ResponseEntity.ok(styleGuideService.getListTerms(workspaceId, id, type));
	}

	@GetMapping("/activity")
	public ResponseEntity<ActivityFeedResponseDto> getActivity(
			@RequestParam(defaultValue = "0") int offset,
			@RequestParam(defaultValue = DEFAULT_ACTIVITY_PAGE_SIZE) int pageSize) {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// offset and pageSize reach the service exactly as given. With no query parameters this
		// asks for offset 0 and 50 entries; no bounds are checked here.
		return ResponseEntity.ok(styleGuideService.getStyleGuidesActivity(workspaceId, offset, pageSize));
	}

	@GetMapping("/{id}/activity")
	public ResponseEntity<ActivityFeedResponseDto> getStyleGuideActivity(@PathVariable UUID id,
																		 @RequestParam(defaultValue = "0") int offset,
																		 @RequestParam(defaultValue = DEFAULT_ACTIVITY_PAGE_SIZE) int pageSize)
			throws StyleGuideNotFoundException {
		int workspaceId = contextManagerService.getContext().getWorkspaceId();
		// Per-guide feed with the same paging defaults; "activity" as a literal segment wins over
		// /{id} for the workspace-wide feed above.
		return ResponseEntity.ok(styleGuideService.getStyleGuideActivity(workspaceId, id, offset, pageSize));
	}
}
