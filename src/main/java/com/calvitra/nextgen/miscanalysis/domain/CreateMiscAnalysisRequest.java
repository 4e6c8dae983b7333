/*
 * Request body of the create misc analysis: name, description.
 */
package com.calvitra.nextgen.miscanalysis.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateMiscAnalysisRequest {
    private String name;
    private String description;
}
