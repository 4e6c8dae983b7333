/*
 * Reasons a username/password sign-in is refused after the password itself was accepted: the
 * password is a one-time password that must be changed first, the password has expired, or no
 * valid licence covers the account. The failure handler tells the sign-in page which one it was.
 */
package com.calvitra.spring;

import org.springframework.security.core.AuthenticationException;

public abstract class UsernameAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    protected UsernameAuthenticationException(String username) {
        super(username);
    }

    /** Code the sign-in page shows for this refusal. */
    public abstract String getErrorCode();

    public static class OneTimePasswordException extends UsernameAuthenticationException {

        private static final long serialVersionUID = 1L;

        public OneTimePasswordException(String username) {
            super(username);
        }

        @Override
        public String getErrorCode() {
            return "ONE_TIME_PASSWORD";
        }
    }

    public static class PasswordExpiredException extends UsernameAuthenticationException {

        private static final long serialVersionUID = 1L;

        public PasswordExpiredException(String username) {
            super(username);
        }

        @Override
        public String getErrorCode() {
            return "PASSWORD_EXPIRED";
        }
    }

    public static class LicenseExpiredException extends UsernameAuthenticationException {

        private static final long serialVersionUID = 1L;

        public LicenseExpiredException(String username) {
            super(username);
        }

        @Override
        public String getErrorCode() {
            return "LICENSE_EXPIRED";
        }
    }
}
