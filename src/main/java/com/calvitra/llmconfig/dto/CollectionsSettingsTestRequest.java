/*
 * Holds the endpoint and snippet count given for a collections settings test.
 */
package com.calvitra.llmconfig.dto;

public record CollectionsSettingsTestRequest(
        String endpoint,
        Integer retrievalSnippetCount
) {}
