/*
 * Carries four EnabledIntegration flags, one each for SAM.gov, eBuy, Find a Tender and PIEE; of
 * the integration responses, only this one includes PIEE.
 */
package com.calvitra.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether each integration is enabled ({@code GET /integration}). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationStatusResponse {
  private EnabledIntegration samGov;
  private EnabledIntegration ebuy;
  private EnabledIntegration findATender;
  private EnabledIntegration piee;
}
