/*
 * Holds an opportunity document's new title, content and version comment as read from JSON;
 * Jackson skips unknown fields instead of failing.
 */
package com.calvitra.nextgen.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateOpportunityDocumentContentRequest {
    /**
     * As a primitive int, this stays 0 when the JSON omits it.
     */
    private int opportunityId;

    private int documentId;

    private String title;
    private String content;

    private String versionComment;

    // Version the content was based on
    private Integer basedOnVersionId;

}
