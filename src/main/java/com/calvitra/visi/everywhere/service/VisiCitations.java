/*
 * Registers a citation only after checking that the citation built for a target id names that same
 * id. cite rejects a blank id, calls the supplied builder, compares the ids, and returns whatever
 * number the registry assigns.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiCitation;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates citation ids as a tool emits them: a citation only ever names the target its
 * label was built for.
 */
public final class VisiCitations {

    /**
     * Static methods only; no instances.
     */
    private VisiCitations() {
    }

    /**
     * Registers the citation for {@code targetId} and returns its number, refusing a citation whose
     * target id the builder mislabelled.
     */
    public static int cite(VisiCitationRegistry registry, String targetId,
                           Function<String, VisiCitation> citationFor) {
        // Checked before the builder runs, so the builder is never handed a null or blank id.
        if (StringUtils.isBlank(targetId)) {
            throw new IllegalStateException("A Visi citation needs a target id");
        }
        VisiCitation citation = citationFor.apply(targetId);
        // The comparison is exact and case-sensitive. A citation whose targetId is null also fails
        // here.
        if (!targetId.equals(citation.targetId())) {
            throw new IllegalStateException("A Visi citation for '" + targetId
                    + "' was built naming '" + citation.targetId() + "'");
        }
        return registry.register(citation);
    }
}
