/*
 * SKELETON
 */
package com.calvitra.capture.dashboard.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BestFitRankedOpportunitiesResponse {
}
