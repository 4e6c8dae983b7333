/*
 * Carries a unlinkedEntityId, documentId, title, content and version comment as a Lombok data
 * holder; Jackson skips unknown JSON properties when reading it.
 */
package com.calvitra.nextgen.dto.unlinked;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUnlinkedDocumentContentRequest {

    private int unlinkedEntityId;
    private int documentId;
    private String title;
    private String content;
    private String versionComment;

}
