/*
 * Reports a duplicate username as a UserManagementException, with the name in its message.
 */
package com.calvitra.usermanagement;

public class UserAlreadyExistsException extends UserManagementException {

  public UserAlreadyExistsException(String userName) {
    super("User " + userName + " already exists");
  }
}
