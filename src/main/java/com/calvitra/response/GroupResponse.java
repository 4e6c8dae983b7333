/*
 * One dictionary category found in a document, with its terms.
 */
package com.calvitra.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GroupResponse {

    private String categoryName;

    private List<TermResponse> items;
}
