/*
 * Builds the checked exceptions raised when submitted inbound email settings cannot be saved. Each
 * static factory fixes the user-facing sentence, so callers pick a failure by calling a method
 * rather than writing text.
 */
package com.calvitra.inboundemail.exceptions;

public class InvalidInboundEmailSettingsException extends Exception {

  /**
   * Private so that every instance comes from one of the factories below and carries one of their
   * fixed sentences.
   */
  private InvalidInboundEmailSettingsException(String message) {
    super(message);
  }

  public static InvalidInboundEmailSettingsException secretNeedsReentering(String secretName) {
    // secretName appears twice in the sentence, so it should be a lowercase noun phrase such as
    // "password" that reads naturally in both places.
    return new InvalidInboundEmailSettingsException("Enter the " + secretName + " again. A saved "
        + secretName + " is only reused when the connection details are unchanged.");
  }

  public static InvalidInboundEmailSettingsException secretMissing(String secretName) {
    return new InvalidInboundEmailSettingsException("Enter the " + secretName + ".");
  }

  public static InvalidInboundEmailSettingsException certificateMissing() {
    return new InvalidInboundEmailSettingsException("Upload the PFX certificate.");
  }

  public static InvalidInboundEmailSettingsException passwordMissingForNewCertificate() {
    return new InvalidInboundEmailSettingsException("Enter the password for the new PFX certificate.");
  }

  /**
   * Unlike passwordMissingForNewCertificate, this covers a password that was supplied but does not
   * unlock the uploaded certificate.
   */
  public static InvalidInboundEmailSettingsException pfxPasswordDoesNotOpenCertificate() {
    return new InvalidInboundEmailSettingsException(
        "The PFX certificate password does not open the certificate.");
  }

  public static InvalidInboundEmailSettingsException protocolMissing() {
    return new InvalidInboundEmailSettingsException("Select a protocol.");
  }
}
