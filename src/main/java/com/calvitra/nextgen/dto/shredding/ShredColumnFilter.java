/*
 * One export filter: a column id, the JSON values to accept, and a notSet flag.
 */
package com.calvitra.nextgen.dto.shredding;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record ShredColumnFilter(Integer columnId, List<JsonNode> values, boolean notSet) {
}
