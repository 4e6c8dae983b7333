package com.calvitra.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Settings of each integration, eBuy with its inbound mail settings ({@code GET /integration/settings}). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationWithEmailSettingsResponse {
  private EnabledIntegration samGov;
  private EbuyIntegrationWithEmail ebuy;
  private EnabledIntegration findATender;
}
