package com.calvitra.integration.exception;

/** No stored settings row exists for the integration being changed. */
public class IntegrationSettingsNotFoundException extends RuntimeException {

  public IntegrationSettingsNotFoundException(String message) {
    super(message);
  }
}
