package com.calvitra.nextgen.kanbanstages.stagesimport;

import java.util.List;

/**
 * The problem body returned when a stage import cannot be accepted: a machine
 * {@code code} for the kind of failure, the human message, and the individual
 * lines an admin has to fix.
 *
 * @param code    the kind of failure, a {@link StagesImportErrorCode} name
 * @param message the human-facing summary
 * @param details one entry per problem
 */
public record StagesImportErrorResponse(String code, String message, List<String> details) {}
