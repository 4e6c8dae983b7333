/*
 * Indexes every VisiRecordLabeller bean by page id at construction, checking each one against the
 * page catalog, and then answers labelsFor by dispatching to the page's labeller. Construction
 * fails on an unknown page, on a page with no identity params, or when two labellers claim the
 * same page.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Looks up the {@link VisiRecordLabeller} for a page. A page with no labeller is answered with
 * {@link Map#of()}.
 */
@Service
@Slf4j
public class VisiRecordLabellerRegistry {

	private final Map<String, VisiRecordLabeller> labellersByPageId;

	public VisiRecordLabellerRegistry(ObjectProvider<VisiRecordLabeller> labellerProvider, VisiPageCatalog pageCatalog) {
		Map<String, VisiRecordLabeller> byPageId = new HashMap<>();
		// orderedStream fixes bean order, which decides which labeller is reported as the clash
		// and which as the newcomer.
		for (VisiRecordLabeller labeller : labellerProvider.orderedStream().toList()) {
			requireKnownPage(labeller, pageCatalog);
			// put returns the labeller already held for the page, which detects a duplicate
			// without a separate lookup.
			VisiRecordLabeller clash = byPageId.put(labeller.pageId(), labeller);
			if (clash != null) {
				throw new IllegalStateException("Two Visi record labellers claim page '" + labeller.pageId()
						+ "': " + clash.getClass().getName() + " and " + labeller.getClass().getName());
			}
		}
		// The map is copied into an immutable one, so the index cannot change after construction.
		this.labellersByPageId = Map.copyOf(byPageId);
		log.info("Visi Everywhere can name the records of {} page(s): {}", labellersByPageId.size(), labellersByPageId.keySet());
	}

	/** A labeller must name a registered page, and one that identifies a record. */
	private static void requireKnownPage(VisiRecordLabeller labeller, VisiPageCatalog pageCatalog) {
		VisiPageDefinition definition = pageCatalog.find(labeller.pageId())
				.orElseThrow(() -> new IllegalStateException("Visi record labeller " + labeller.getClass().getName()
						+ " names unknown page '" + labeller.pageId() + "'"));
		if (definition.identityParams().isEmpty()) {
			throw new IllegalStateException("Visi record labeller " + labeller.getClass().getName()
					+ " names page '" + labeller.pageId() + "', which identifies no record");
		}
	}

	/**
	 * The display names of the records {@code pageId} names. A failed lookup is logged and answered
	 * with no labels rather than thrown.
	 */
	public Map<String, String> labelsFor(String pageId, int workspaceId, List<Map<String, String>> records) {
		VisiRecordLabeller labeller = labellersByPageId.get(pageId);
		// Both an unlabelled page and an empty record list return without calling a labeller.
		if (labeller == null || records.isEmpty()) {
			return Map.of();
		}
		try {
			return labeller.labelsFor(workspaceId, records);
		} catch (Exception e) {
			log.warn("Could not name the records of Visi page '{}'", pageId, e);
			return Map.of();
		}
	}
}
