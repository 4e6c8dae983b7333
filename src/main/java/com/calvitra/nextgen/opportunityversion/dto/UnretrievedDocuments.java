/*
 * Wraps the document names the queue repository reports as unretrieved for one opportunity.
 */
package com.calvitra.nextgen.opportunityversion.dto;

import java.util.List;

public record UnretrievedDocuments(List<String> names) {
}
