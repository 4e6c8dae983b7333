/*
 * SKELETON
 */
package com.calvitra.nextgen.dto.shredding;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShredReviewErrorResponse {
    private String errorCode;
}
