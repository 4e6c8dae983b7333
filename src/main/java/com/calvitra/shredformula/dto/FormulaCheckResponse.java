package com.calvitra.shredformula.dto;

import java.util.List;

/** The outcome of a formula check: validity, an error if any, and the related column details. */
public record FormulaCheckResponse(Boolean valid, FormulaCheckError error, String worksOutAs, List<String> pickable,
                                   List<String> usedBy, String blockedMessage) {
}
