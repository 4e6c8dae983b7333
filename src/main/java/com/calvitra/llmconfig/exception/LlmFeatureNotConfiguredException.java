/*
 * Reports that a feature has no usable provider and names the feature by its public name. For
 * IMAGE_GENERATION the first constructor gives "No LLM provider is configured for feature
 * 'image-generation'".
 */
package com.calvitra.llmconfig.exception;

import com.calvitra.llmconfig.model.LlmFeature;

public class LlmFeatureNotConfiguredException extends RuntimeException {

    public LlmFeatureNotConfiguredException(LlmFeature feature) {
        super("No LLM provider is configured for feature '" + feature.getPublicName() + "'");
    }

    public LlmFeatureNotConfiguredException(LlmFeature feature, String reason) {
        super("The LLM provider for feature '" + feature.getPublicName() + "' cannot be used: " + reason);
    }
}
