/*
 * How many paragraphs (or rows) of one compared sheet or document were modified, added, deleted or
 * left identical between the two versions.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AmendmentReportChangeSummary {
    private int modified;
    private int added;
    private int deleted;
    private int identical;
}
