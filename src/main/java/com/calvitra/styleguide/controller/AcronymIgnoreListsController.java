/*
 * Serves acronym-ignore term lists over HTTP. It inherits every shared list endpoint from
 * TermListController, scoped by the ACRONYM_IGNORE type, and adds one endpoint that appends a
 * single term to an existing list. The same TermListService and ContextManagerService instances go
 * to the superclass and are also kept here, because the superclass holds its copies in private
 * fields.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.dto.TermList;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.exception.TermListLockedException;
import com.calvitra.styleguide.exception.TermListNotFoundException;
import com.calvitra.styleguide.service.TermListService;
import com.calvitra.styleguide.service.TermListTransferService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/acronym-ignore-lists")
public class AcronymIgnoreListsController extends TermListController{

	/**
	 * Same instance passed to super; kept here because the superclass field is private and addTerm
	 * needs it.
	 */
	private final TermListService termListService;
	private final ContextManagerService contextManagerService;

	public AcronymIgnoreListsController(TermListService termListService,
										TermListTransferService termListTransferService,
										ContextManagerService contextManagerService) {
		super(termListService, termListTransferService, contextManagerService);
		this.termListService = termListService;
		this.contextManagerService = contextManagerService;
	}

	@Override
	protected StyleGuideListType listType() {
		return StyleGuideListType.ACRONYM_IGNORE;
	}

	@PostMapping(path = "/{id}/terms")
	public ResponseEntity<TermList> addTerm(@PathVariable int id,
													 @RequestBody StyleGuideListTerm request)
			throws StyleGuideValidationException, TermListNotFoundException, TermListLockedException {
		Context ctx = contextManagerService.getContext();
		// The workspace and username come from the caller's context, never from the body; only the
		// term text is read from the request, and the path id names the target list.
		TermList list = termListService.addTerm(listType(), ctx.getWorkspaceId(), id, request.getTerm(), ctx.getUsername());
		return ResponseEntity.ok(list);
	}

}
