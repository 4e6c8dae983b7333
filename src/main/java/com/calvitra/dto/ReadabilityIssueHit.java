/*
 * One place in a paragraph where a readability issue occurs, with its title and explanation.
 */
package com.calvitra.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityIssueHit {

    private int start;

    private int end;

    private String title;

    private String description;
}
