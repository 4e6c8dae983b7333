/*
 * A feature flag was asked for by a name no flag has.
 */
package com.calvitra.featureflag.exception;

public class UnknownFeatureFlagException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownFeatureFlagException(String publicName) {
        super("Unknown feature flag: " + publicName);
    }
}
