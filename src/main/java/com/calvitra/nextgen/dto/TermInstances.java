/*
 * Value of the term instances: by paragraph, hidden paragraphs.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TermInstances {
    private String byParagraph;
    private List<String> hiddenParagraphs;
}
