/*
 * Holds eBuy integration settings together with mail-server and Graph connection details; Lombok
 * supplies accessors, equality and a builder.
 */
package com.calvitra.integration.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EbuyIntegrationWithEmail {
  /**
   * Builder-created instances leave unset Boolean fields null, so readers must treat null apart
   * from false.
   */
  private Boolean enabled;

  private String protocol;
  private Boolean acceptUnregistered;
  private String serverName;
  private String mailboxUsername;
  private Boolean passwordConfigured; // represents if password is configured

  private String port;

  // graph api settings
  private String graphUrl;
  private String sharepointUrl;
  private String graphTenant;
  private String graphClientId;

  private Boolean graphCertificateAuth;
  /**
   * The class has no field for the PFX password or certificate itself, only flags saying whether
   * each is set.
   */
  private Boolean graphPfxPasswordConfigured;
  private Boolean getGraphPfxCertConfigured;
}
