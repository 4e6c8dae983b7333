/*
 * Turns per-field business alignment scores into an opportunity's overall score: the share of the
 * profile's enabled fields that the opportunity matches, as a whole percentage.
 */
package com.calvitra.nextgen.service;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BusinessAlignmentService {

    /**
     * Each field score is 1 for a match and 0 otherwise; only enabled fields count, and a profile
     * with no enabled fields scores 0. For example, matches on 3 of 4 enabled fields give 75.
     */
    public int calculateTotalScore(Map<String, Integer> scores, List<String> enabledFields) {
        if (enabledFields == null || enabledFields.isEmpty()) {
            return 0;
        }
        int matched = 0;
        for (String field : enabledFields) {
            Integer score = scores.get(field);
            matched += score == null ? 0 : Math.min(score, 1);
        }
        return Math.round(matched * 100f / enabledFields.size());
    }
}
