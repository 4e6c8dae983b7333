package com.calvitra.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Settings of each integration, where the environment serves them without mail settings. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationSettingsResponse {
  private EnabledIntegration samGov;
  private EbuyIntegration ebuy;
  private EnabledIntegration findATender;
}
