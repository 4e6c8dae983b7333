/*
 * A reviewer's marks on one compared paragraph (or row) of a compare report: its criticality and
 * notes.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComparedParagraphUpdateDTO {
    private String criticality;
    private String notes;
}
