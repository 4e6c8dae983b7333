/*
 * New position of one document of a folder after a move.
 */
package com.calvitra.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MoveDocumentResponse {

    private Integer vtid;

    private Integer position;
}
