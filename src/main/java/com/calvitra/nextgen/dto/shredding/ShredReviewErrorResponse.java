/*
 * SKELETON
 */
package com.calvitra.nextgen.dto.shredding;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShredReviewErrorResponse {
    private String message;
    private String errorCode;
    private List<String> details;
}
