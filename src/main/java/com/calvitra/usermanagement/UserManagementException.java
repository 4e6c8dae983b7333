/*
 * Checked failure of a user or workspace administration step; its message is shown to the user by
 * GenericControllerAdvisor.
 */
package com.calvitra.usermanagement;

public class UserManagementException extends Exception {

  private static final long serialVersionUID = 1L;

  public UserManagementException(String message) {
    super(message);
  }

  public UserManagementException(String message, Throwable cause) {
    super(message, cause);
  }
}
