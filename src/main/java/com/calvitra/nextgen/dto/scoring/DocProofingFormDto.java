/*
 * Lombok data holder pairing a text string with an int count, which defaults to zero.
 */
package com.calvitra.nextgen.dto.scoring;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocProofingFormDto {

    private String text;
    private int count;
}
