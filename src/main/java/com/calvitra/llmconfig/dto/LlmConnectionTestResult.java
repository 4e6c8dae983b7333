/*
 * Reports whether a connection test succeeded, with a message for the caller.
 */
package com.calvitra.llmconfig.dto;

public record LlmConnectionTestResult(
        boolean success,
        String message
) {}
