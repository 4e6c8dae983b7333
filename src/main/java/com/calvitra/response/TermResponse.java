/*
 * One dictionary term found in a document and how often it occurs.
 */
package com.calvitra.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TermResponse {

    private String itemName;

    private long occurrences;
}
