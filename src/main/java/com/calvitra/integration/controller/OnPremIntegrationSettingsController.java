/*
 * Exposes the on-premise integration endpoints under /integration. Two GET calls read the
 * integration status and the combined integration-and-email settings, and two POST calls switch
 * the SAM.gov and Find a Tender integrations on or off. Every handler forwards to the injected
 * settings service and wraps the result in a 200 response, so any exception from the service
 * passes up to controller advice.
 */
package com.calvitra.integration.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.integration.dto.EnabledIntegration;
import com.calvitra.integration.dto.IntegrationStatusResponse;
import com.calvitra.integration.dto.IntegrationWithEmailSettingsResponse;
import com.calvitra.integration.service.OnPremIntegrationSettingsService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Spring registers this controller only when OnPremiseModeCondition matches, so in other modes
 * none of these /integration routes exist.
 */
@Controller
@Conditional(OnPremiseModeCondition.class)
@RequestMapping("/integration")
@RequiredArgsConstructor
@Slf4j
public class OnPremIntegrationSettingsController {
  /**
   * Injected through the Lombok-generated constructor for this final field; all four endpoints
   * share this one service.
   */
  private final OnPremIntegrationSettingsService integrationSettingsService;

  /**
   * - returns the status of enabled integrations
   */
  @GetMapping
  public ResponseEntity<IntegrationStatusResponse> getIntegrationStatus() {
    return ResponseEntity.ok(integrationSettingsService.getIntegrationStatus());
  }

  /**
   * - fetches settings for enabled integrations and email
   */
  @GetMapping("/settings")
  public ResponseEntity<IntegrationWithEmailSettingsResponse> getSettings() {
    return ResponseEntity.ok(integrationSettingsService.getIntegrationWithEmailSettings());
  }

  /**
   * Enables or disables SAM.gov integration.
   */
  @PostMapping("/settings/samgov")
  public ResponseEntity<EnabledIntegration> updateSamGovSettings(@RequestBody EnabledIntegration request)
      throws JsonProcessingException {
    // Only the enabled flag of the body is read and passed on, and the response echoes the
    // EnabledIntegration the service returns. A JsonProcessingException from the service is
    // declared here rather than caught.
    return ResponseEntity.ok(integrationSettingsService.updateSamGovEnabled(request.getEnabled()));
  }

  /**
   * Enables or disables Find a Tender integration.
   */
  @PostMapping("/settings/find-a-tender")
  public ResponseEntity<EnabledIntegration> updateFindATenderSettings(
      @RequestBody EnabledIntegration request) throws JsonProcessingException {
    // A FindATenderUnavailableException raised during this change is turned into a 409 by
    // IntegrationSettingsControllerAdvice.
    return ResponseEntity.ok(
        integrationSettingsService.updateFindATenderEnabled(request.getEnabled()));
  }
}
