/*
 * A document (by name) of a document set whose term instances are asked for.
 */
package com.calvitra.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TermInstanceDocumentRequest {

    private String docName;
}
