/*
 * The overall business alignment score of an opportunity (0 to 100), which every source-specific
 * score extends with its per-field scores.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class BaseBusinessAlignmentScore {
    private Integer totalScore;
}
