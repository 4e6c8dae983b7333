/*
 * Lombok data holder for one proofing issue, pairing a start and end position with descriptive
 * strings, suggestions and nested text-count forms.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocProofingIssueDto {

    private int start;

    private int end;

    private String text;

    private String checkKey;

    private String issueType;

    private String backgroundColor;

    private String message;

    /**
     * Suggested replacement terms.
     */
    private List<String> suggestions;

    /**
     * Each element carries a text and a count; unless set, the list is null.
     */
    private List<DocProofingFormDto> forms;

}
