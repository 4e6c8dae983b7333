/*
 * Moves a document of a folder before or after another document.
 */
package com.calvitra.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MoveDocumentRequest {

    private Integer folderId;

    private Integer srcDocId;

    private Integer destDocId;

    private boolean moveBefore;
}
