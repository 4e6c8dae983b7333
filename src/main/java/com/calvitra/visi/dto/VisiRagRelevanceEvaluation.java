package com.calvitra.visi.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * The evaluator's verdict on retrieved chunks: whether they suffice and, if not, a rephrased query
 * to try. {@code sufficient} is boxed so a missing field parses as null, which is not sufficient.
 */
public record VisiRagRelevanceEvaluation(Boolean sufficient, String rephrasedQuery, String reason) {

    public boolean isSufficient() {
        return Boolean.TRUE.equals(sufficient);
    }

    public boolean hasRephrasedQuery() {
        return StringUtils.isNotBlank(rephrasedQuery);
    }
}
