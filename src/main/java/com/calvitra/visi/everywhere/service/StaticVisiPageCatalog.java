/*
 * Serves a fixed list of page definitions in declaration order and finds one by page id through a
 * map built once when the class loads. Both lookups read only static data, so the catalog keeps no
 * per-request state.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiPageDefinition;
import com.calvitra.visi.everywhere.tools.AcronymVisiPage;
import com.calvitra.visi.everywhere.tools.BestFitVisiPage;
import com.calvitra.visi.everywhere.tools.CompareVisiPage;
import com.calvitra.visi.everywhere.tools.MatrixShredVisiPage;
import com.calvitra.visi.everywhere.tools.OpportunityBoardVisiPage;
import com.calvitra.visi.everywhere.tools.OpportunitySearchVisiPage;
import com.calvitra.visi.everywhere.tools.OutlineVisiPage;
import com.calvitra.visi.everywhere.tools.ProposalsBoardVisiPage;
import com.calvitra.visi.everywhere.tools.ShredVisiPage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class StaticVisiPageCatalog implements VisiPageCatalog {

	/**
	 * The order here is the order that all() returns; a new page must be added to this list to be
	 * found at all.
	 */
	private static final List<VisiPageDefinition> DEFINITIONS = List.of(
		ShredVisiPage.DEFINITION,
		MatrixShredVisiPage.DEFINITION,
		CompareVisiPage.DEFINITION,
		ProposalsBoardVisiPage.DEFINITION,
		OutlineVisiPage.DEFINITION,
		AcronymVisiPage.DEFINITION,
		OpportunityBoardVisiPage.DEFINITION,
		BestFitVisiPage.DEFINITION,
		OpportunitySearchVisiPage.DEFINITION
	);

	/**
	 * When two definitions share a page id, the merge keeps the earlier one, so the later one is
	 * returned by all() but never by find.
	 */
	private static final Map<String, VisiPageDefinition> BY_PAGE_ID = DEFINITIONS.stream()
		.collect(Collectors.toMap(VisiPageDefinition::pageId, Function.identity(), (first, second) -> first, LinkedHashMap::new));

	@Override
	public Optional<VisiPageDefinition> find(final String pageId) {
		// A null id yields an empty Optional without a lookup, and an unknown id is also empty
		// because get returns null.
		return Optional.ofNullable(pageId).map(BY_PAGE_ID::get);
	}

	@Override
	public List<VisiPageDefinition> all() {
		return DEFINITIONS;
	}

}
