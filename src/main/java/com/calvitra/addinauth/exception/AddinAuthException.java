/*
 * A refused add-in sign-in or token exchange; answered 401 (or 429 when rate limited) with a
 * problem detail.
 */
package com.calvitra.addinauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class AddinAuthException extends ErrorResponseException {

    private static final long serialVersionUID = 1L;

    public AddinAuthException(String message) {
        this(HttpStatus.UNAUTHORIZED, message);
    }

    public AddinAuthException(HttpStatus status, String message) {
        super(status, ProblemDetail.forStatusAndDetail(status, message), null);
    }

    @Override
    public String getMessage() {
        return getBody().getDetail();
    }
}
