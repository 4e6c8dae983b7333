/*
 * Serves hyphenation exception term lists at /api/hyphenation-lists, using only the endpoints
 * inherited from TermListController. Its sole job is to supply the HYPHENATION_EXCEPTION type.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.service.TermListService;
import com.calvitra.styleguide.service.TermListTransferService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/hyphenation-lists")
public class HyphenationListsController extends TermListController {

	public HyphenationListsController(TermListService termListService,
									   TermListTransferService termListTransferService,
									   ContextManagerService contextManagerService) {
		super(termListService, termListTransferService, contextManagerService);
	}

	@Override
	protected StyleGuideListType listType() {
		// Every inherited handler passes this type to the services, which keeps these lists apart
		// from the other list kinds.
		return StyleGuideListType.HYPHENATION_EXCEPTION;
	}

}
