package com.calvitra.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The eBuy integration's switch and the admin address its notices go to. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EbuyIntegration {
  private Boolean enabled;
  private String adminEmailAddress;
}
