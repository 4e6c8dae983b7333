/*
 * Page lookup contract; both the tool registry and the labeller registry read it while they are
 * being constructed.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;
import java.util.Optional;

/** The {@link VisiPageDefinition}s the agent can attach to, keyed by page id. */
public interface VisiPageCatalog {

	Optional<VisiPageDefinition> find(String pageId);

	/** Every registered page. */
	List<VisiPageDefinition> all();
}
