/*
 * Exposes comment reads and writes over HTTP under /api/comments and turns request parameters and
 * bodies into calls on three services. Reads go to CommentQueryService, while create, bulk create,
 * edit and delete go to CommentCommandService. Mention autocomplete goes to
 * MentionCandidateService. For the query endpoints that take a surface, the string is parsed to a
 * CommentSurface first, so an unknown surface throws InvalidItemRefException before any service
 * call. The controller holds no state beyond the injected services.
 */
package com.calvitra.comment.controller;

import com.calvitra.comment.dto.BulkCommentRequest;
import com.calvitra.comment.dto.BulkCommentResponse;
import com.calvitra.comment.dto.Comment;
import com.calvitra.comment.dto.CommentCountsResponse;
import com.calvitra.comment.dto.CommentDiscussionResponse;
import com.calvitra.comment.dto.CreateCommentRequest;
import com.calvitra.comment.dto.CreatedCommentResponse;
import com.calvitra.comment.dto.DeleteCommentResponse;
import com.calvitra.comment.dto.EditCommentRequest;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.dto.MentionCandidatesResponse;
import com.calvitra.comment.dto.OutlineCommentCountsResponse;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.CommentNotFoundException;
import com.calvitra.comment.exception.CommentValidationException;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.InvalidItemRefException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.exception.NotAuthorException;
import com.calvitra.comment.service.CommentCommandService;
import com.calvitra.comment.service.CommentQueryService;
import com.calvitra.comment.service.MentionCandidateService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/comments")
@RequiredArgsConstructor
public class CommentController {

	/**
	 * Final fields set by the Lombok-generated constructor, through which Spring injects the three
	 * services.
	 */
	private final CommentQueryService commentQueryService;
	private final CommentCommandService commentCommandService;
	private final MentionCandidateService mentionCandidateService;

	/** The discussion at one item on one surface; the item is given by whichever anchor parameters the surface uses. */
	@GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<CommentDiscussionResponse> getDiscussion(
			@RequestParam String surface,
			@RequestParam int containerId,
			@RequestParam(required = false) Integer paragraphId,
			@RequestParam(required = false) Integer sentenceStartOffset,
			@RequestParam(required = false) Integer outlineItemId,
			@RequestParam(required = false) String name,
			@RequestParam(required = false) Integer paragraphIndex,
			@RequestParam(required = false) String location,
			@RequestParam(required = false) String sheetName,
			@RequestParam(required = false) Integer rawStartIndex,
			@RequestParam(required = false) Integer documentPosition,
			@RequestParam(required = false) Integer ordinal,
			@RequestParam(required = false) Integer cellId) throws ContainerNotFoundException, ItemNotFoundException, InvalidItemRefException {
		// Every anchor parameter is optional and is passed through as-is, null when absent. This
		// method never checks which ones the surface needs, so any combination reaches the query
		// service.
		ItemRefRequest itemRef = new ItemRefRequest(paragraphId, sentenceStartOffset, outlineItemId,
				name, paragraphIndex, location, sheetName, rawStartIndex, documentPosition, ordinal, cellId);
		// parseSurface runs inside the argument list, so a bad surface string throws before the
		// service is called. A returned discussion is sent with status 200.
		return ResponseEntity.ok(commentQueryService.getDiscussion(parseSurface(surface), containerId, itemRef));
	}

	/** Per-item comment counts for a surface in one container. */
	@GetMapping(value = "/counts", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<CommentCountsResponse> getCounts(
			@RequestParam String surface,
			@RequestParam int containerId) throws ContainerNotFoundException, InvalidItemRefException {
		// Uses the same surface parsing as getDiscussion, and takes no anchor parameters because
		// the counts are per item across the whole container.
		return ResponseEntity.ok(commentQueryService.getCounts(parseSurface(surface), containerId));
	}

	/** Comment counts for the items of one outline. */
	@GetMapping(value = "/counts/outline", produces = MediaType.APPLICATION_JSON_VALUE)
	public OutlineCommentCountsResponse getOutlineCounts(
			@RequestParam int outlineId) throws ContainerNotFoundException {
		// Takes an outline id rather than a surface string, so no surface parsing happens. The
		// body is returned directly, which Spring sends with the default 200 status.
		return commentQueryService.getOutlineCounts(outlineId);
	}

	/** Creates a comment. */
	@PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.CREATED)
	public CreatedCommentResponse create(@RequestBody CreateCommentRequest request) throws ContainerNotFoundException, ItemNotFoundException, InvalidItemRefException, CommentValidationException {
		// Forwards the whole request, anchor included, to the command service unchanged. On a
		// normal return, @ResponseStatus makes the reply 201.
		return commentCommandService.create(request);
	}

	/** Creates several comments in one request. */
	@PostMapping(value = "/bulk", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.CREATED)
	public BulkCommentResponse createBulk(@RequestBody BulkCommentRequest request) throws ContainerNotFoundException, ItemNotFoundException, InvalidItemRefException, CommentValidationException {
		// Like create, forwards the request whole and answers 201 on success; the controller does
		// not split or loop over the batch itself.
		return commentCommandService.createBulk(request);
	}

	/** Edits a comment; only its author may. */
	@PutMapping(value = "/{commentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public Comment edit(@PathVariable long commentId, @RequestBody EditCommentRequest request) throws CommentNotFoundException, NotAuthorException, CommentValidationException {
		// The id comes from the path and the new content from the body. The author check behind
		// NotAuthorException happens inside the command service, not here.
		return commentCommandService.edit(commentId, request);
	}

	/** Deletes a comment; only its author may. */
	@DeleteMapping(value = "/{commentId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public DeleteCommentResponse delete(@PathVariable long commentId) throws CommentNotFoundException, NotAuthorException {
		// Returns a DeleteCommentResponse body with the default status, because no @ResponseStatus
		// is set on this method.
		return commentCommandService.delete(commentId);
	}

	/** {@code @}-mention autocomplete candidates for the partial query {@code q}. */
	@GetMapping(value = "/mention-candidates", produces = MediaType.APPLICATION_JSON_VALUE)
	public MentionCandidatesResponse mentionCandidates(@RequestParam String q) {
		// q is a required @RequestParam, so Spring rejects a request without it before this runs;
		// an empty "q=" still arrives here as an empty string.
		return mentionCandidateService.search(q);
	}

	/** Maps the wire {@code surface} string to the enum. */
	private static CommentSurface parseSurface(String surface) throws InvalidItemRefException {
		// CommentSurface.parse returns an Optional, so an unmatched string becomes
		// InvalidItemRefException naming the rejected value; surface=foo gives "Unknown surface:
		// foo".
		return CommentSurface.parse(surface)
				.orElseThrow(() -> new InvalidItemRefException("Unknown surface: " + surface));
	}
}
