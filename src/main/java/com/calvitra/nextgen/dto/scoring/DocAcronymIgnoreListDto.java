/*
 * One acronym ignore list of a style guide, as shown with a document's acronyms: its id and name.
 */
package com.calvitra.nextgen.dto.scoring;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocAcronymIgnoreListDto {
    private String id;
    private String name;
}
