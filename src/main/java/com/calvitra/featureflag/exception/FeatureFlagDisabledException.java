/*
 * A feature behind a flag was used while the flag is off; the web layer answers as if the
 * endpoint did not exist (404).
 */
package com.calvitra.featureflag.exception;

import com.calvitra.featureflag.FeatureFlag;

public class FeatureFlagDisabledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FeatureFlagDisabledException(FeatureFlag flag) {
        super("Feature '" + flag.getPublicName() + "' is not enabled");
    }
}
