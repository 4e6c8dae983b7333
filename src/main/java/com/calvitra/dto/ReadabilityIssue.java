/*
 * One readability issue of a paragraph (long sentence, passive voice, long words, ...) with every place it occurs.
 */
package com.calvitra.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityIssue {

    private String issueType;

    private String title;

    private String description;

    private List<ReadabilityIssueHit> hits;
}
