package com.calvitra.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether one integration is switched on; also the body of the on/off requests. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EnabledIntegration {
  private Boolean enabled;
}
