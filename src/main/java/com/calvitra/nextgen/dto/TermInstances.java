/*
 * How a shred report's term instances are asked for: by paragraph (or by sentence) and which
 * paragraphs the reviewer hid.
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
    private Boolean byParagraph;
    private List<Integer> hiddenParagraphs;
}
