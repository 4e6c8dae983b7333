/*
 * A request that reaches data of a workspace or user it may not see; answered with 401 by
 * GenericControllerAdvisor.
 */
package com.calvitra.security.exception;

public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
