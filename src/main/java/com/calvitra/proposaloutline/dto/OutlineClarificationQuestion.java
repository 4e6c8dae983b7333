/*
 * One question of a clarification block: its id, text, the dimension it asks about, whether a
 * free-text answer is allowed, and its options.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record OutlineClarificationQuestion(String id, String text, String dimension, boolean allowOther,
                                           List<OutlineClarificationOption> options) {
}
