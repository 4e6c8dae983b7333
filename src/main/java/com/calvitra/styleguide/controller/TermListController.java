/*
 * Abstract base holding the shared REST endpoints for every kind of term list: list, fetch,
 * create, save, clone, set default, delete with an optional replacement, lock, unlock, file import
 * and export. A subclass supplies only its base path, through @RequestMapping, and its list type,
 * through listType(). Every handler passes that type first, so one TermListService serves all list
 * kinds. The workspace, and the username where one is recorded, always come from
 * ContextManagerService. Import and export go through TermListTransferService, and lists are
 * addressed by int id.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.exception.CSVReportException;
import com.calvitra.styleguide.dto.TermList;
import com.calvitra.styleguide.dto.TermListRequest;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.exception.TermListLockedException;
import com.calvitra.styleguide.exception.TermListNotFoundException;
import com.calvitra.styleguide.service.TermListService;
import com.calvitra.styleguide.service.TermListTransferService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

@RequiredArgsConstructor
public abstract class TermListController {

	/**
	 * Private, so a subclass that needs the service directly must keep its own reference, as
	 * AcronymIgnoreListsController does.
	 */
	private final TermListService termListService;
	private final TermListTransferService termListTransferService;
	private final ContextManagerService contextManagerService;

	/**
	 * Called on every request and passed first to each service call; it decides which kind of list
	 * a subclass serves.
	 */
	protected abstract StyleGuideListType listType();

	@GetMapping
	public ResponseEntity<List<TermList>> getLists() {
		return ResponseEntity.ok(termListService.getLists(listType(), workspaceId()));
	}

	@GetMapping(path = "/{id}")
	public ResponseEntity<TermList> getList(@PathVariable int id)
			throws TermListNotFoundException {
		return ResponseEntity.ok(termListService.getList(listType(), workspaceId(), id));
	}

	@PostMapping
	public ResponseEntity<TermList> createList(@RequestBody TermListRequest request)
			throws StyleGuideValidationException, TermListNotFoundException {
		// The context is read once into a local, so the workspace id and username come from the
		// same context object.
		Context ctx = contextManagerService.getContext();
		TermList list = termListService.createList(listType(), ctx.getWorkspaceId(), request, ctx.getUsername());
		// Creation answers 201 with the new list in the body.
		return ResponseEntity.status(HttpStatus.CREATED).body(list);
	}

	@PutMapping(path = "/{id}")
	public ResponseEntity<TermList> saveList(@PathVariable int id,
													  @RequestBody TermListRequest request)
			throws StyleGuideValidationException, TermListNotFoundException {
		Context ctx = contextManagerService.getContext();
		TermList list = termListService.saveList(listType(), ctx.getWorkspaceId(), id, request, ctx.getUsername());
		return ResponseEntity.ok(list);
	}

	@PostMapping(path = "/{id}/clone")
	public ResponseEntity<TermList> cloneList(@PathVariable int id,
															   @RequestBody(required = false) TermListRequest request)
			throws StyleGuideValidationException, TermListNotFoundException {
		Context ctx = contextManagerService.getContext();
		// The body is optional; with no body the name is null and the service is left to choose
		// it.
		String name = request == null ? null : request.getName();
		TermList list = termListService.cloneList(listType(), ctx.getWorkspaceId(), id, name, ctx.getUsername());
		return ResponseEntity.status(HttpStatus.CREATED).body(list);
	}

	@PostMapping(path = "/{id}/default")
	public ResponseEntity<TermList> setDefaultList(@PathVariable int id)
			throws StyleGuideValidationException, TermListNotFoundException {
		// Unlike the other changing operations, no username is passed here, only the type,
		// workspace and id.
		return ResponseEntity.ok(termListService.setDefaultList(listType(), workspaceId(), id));
	}

	@DeleteMapping(path = "/{id}")
	public ResponseEntity<Void> deleteList(@PathVariable int id,
											@RequestParam(required = false) Integer replacementId)
			throws StyleGuideValidationException, TermListNotFoundException, TermListLockedException {
		Context ctx = contextManagerService.getContext();
		// Can fail with TermListLockedException as well as validation or not-found errors.
		termListService.deleteList(listType(), ctx.getWorkspaceId(), id, replacementId, ctx.getUsername());
		return ResponseEntity.noContent().build();
	}

	@PostMapping(path = "/{id}/lock")
	public ResponseEntity<TermList> lockList(@PathVariable int id)
			throws TermListNotFoundException, TermListLockedException {
		Context ctx = contextManagerService.getContext();
		// Lock returns the locked list, while unlock below returns 204 with no body.
		return ResponseEntity.ok(termListService.lockList(listType(), ctx.getWorkspaceId(), id, ctx.getUsername()));
	}

	@PostMapping(path = "/{id}/unlock")
	public ResponseEntity<Void> unlockList(@PathVariable int id)
			throws TermListNotFoundException {
		Context ctx = contextManagerService.getContext();
		termListService.unlockList(listType(), ctx.getWorkspaceId(), id, ctx.getUsername());
		return ResponseEntity.noContent().build();
	}

	@PostMapping(path = "/import")
	public ResponseEntity<TermList> importList(
			@RequestPart(name = "importedFile") MultipartFile file,
			@RequestParam(required = false) String name)
			throws StyleGuideValidationException, TermListNotFoundException {
		Context ctx = contextManagerService.getContext();
		TermList list = termListTransferService.importList(listType(), ctx.getWorkspaceId(), file, name, ctx.getUsername());
		// The imported list is answered with 201, the same as createList.
		return ResponseEntity.status(HttpStatus.CREATED).body(list);
	}

	@GetMapping(path = "/{id}/export")
	public void exportList(@PathVariable int id, HttpServletRequest request, HttpServletResponse response)
			throws TermListNotFoundException, IOException, CSVReportException {
		// The transfer service writes the export straight to the servlet response, so this void
		// handler returns no body of its own. The request is handed over as well.
		termListTransferService.exportList(listType(), workspaceId(), id, request, response);
	}

	/**
	 * Used by the handlers that need only the workspace, not the username.
	 */
	private int workspaceId() {
		return contextManagerService.getContext().getWorkspaceId();
	}

}
