/*
 * Holds one provider in its legacy shape, including its credential.
 */
package com.calvitra.llmconfig.model;

/**
 * A provider in its legacy shape.
 *
 * <p>{@code problem} records why this provider could not become a usable connection; a
 * provider without one is complete.
 */
public record LegacyProvider(
        String framework,
        String model,
        String endpoint,
        String region,
        String authMethod,
        String credential,
        String problem) {

    /**
     * Completeness depends only on problem being null, so a provider with a null framework or
     * model still counts as complete when problem is unset.
     */
    public boolean isComplete() {
        return problem == null;
    }

    /**
     * The toString a record generates lists every component, so this override keeps the credential
     * out of anything that prints a provider.
     */
    @Override
    public String toString() {
        // Deliberately omits the credential.
        return "LegacyProvider[framework=" + framework + ", model=" + model
                + ", endpoint=" + endpoint + ", region=" + region
                + ", authMethod=" + authMethod + ", problem=" + problem + "]";
    }
}
