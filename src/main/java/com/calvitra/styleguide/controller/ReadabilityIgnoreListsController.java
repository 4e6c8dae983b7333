/*
 * Serves readability-ignore term lists at /api/readability-ignore-lists, with no endpoints beyond
 * those inherited from TermListController. It only supplies the READABILITY_IGNORE type.
 */
package com.calvitra.styleguide.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.service.TermListService;
import com.calvitra.styleguide.service.TermListTransferService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/readability-ignore-lists")
public class ReadabilityIgnoreListsController extends TermListController {

	public ReadabilityIgnoreListsController(TermListService termListService,
											 TermListTransferService termListTransferService,
											 ContextManagerService contextManagerService) {
		super(termListService, termListTransferService, contextManagerService);
	}

	@Override
	protected StyleGuideListType listType() {
		// Passed first to every inherited service call, so this controller only sees lists of this
		// kind.
		return StyleGuideListType.READABILITY_IGNORE;
	}

}
