/*
 * A request that reaches data of a workspace or user it may not see; answered with 401 by
 * GenericControllerAdvisor. Unchecked, so it passes through callbacks such as UserAdminChange.
 */
package com.calvitra.security.exception;

public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
