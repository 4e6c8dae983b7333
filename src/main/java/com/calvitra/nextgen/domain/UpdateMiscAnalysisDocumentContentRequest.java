/*
 * Holds a misc analysis document's new title, content and version comment as read from JSON;
 * Jackson skips unknown fields instead of failing.
 */
package com.calvitra.nextgen.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateMiscAnalysisDocumentContentRequest {
    private int miscAnalysisId;

    /**
     * A primitive int, so it reads as 0 when the JSON omits it.
     */
    private int documentId;

    private String title;
    private String content;

    private String versionComment;

    // Version the content was based on
    private Integer basedOnVersionId;

}
