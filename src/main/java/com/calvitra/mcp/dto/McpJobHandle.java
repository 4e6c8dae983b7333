package com.calvitra.mcp.dto;

import com.calvitra.mcp.exception.McpInvalidContextException;

/**
 * The MCP-facing handle for async work. The id carries its tool kind as a prefix
 * ({@code wf-<n>} or {@code job-<n>}) so a job can only be polled with the tool that understands it.
 */
public record McpJobHandle(
        String jobId,
        String status,
        String note
) {

    private static final String WORKFLOW_PREFIX = "wf-";
    private static final String ASYNC_PREFIX = "job-";

    /**
     * Tool-level statuses; the normalise methods only ever return these constants.
     */
    public static final String ACCEPTED = "ACCEPTED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETE = "COMPLETE";
    public static final String FAILED = "FAILED";

    /**
     * Keeps the status exactly as given, whereas async passes it through
     * normaliseSubmissionStatus.
     */
    public static McpJobHandle workflow(Long jobId, String status) {
        return workflow(jobId, status, null);
    }

    public static McpJobHandle workflow(Long jobId, String status, String note) {
        return new McpJobHandle(workflowId(jobId), status, note);
    }

    /**
     * A null, blank or unrecognised raw status becomes ACCEPTED here, so an async handle always
     * carries one of the tool-level statuses.
     */
    public static McpJobHandle async(Long jobId, String status) {
        return new McpJobHandle(asyncId(jobId), normaliseSubmissionStatus(status), null);
    }

    /**
     * String concatenation turns a null id into "wf-null", which parse later rejects as not
     * recognised.
     */
    public static String workflowId(Long jobId) {
        return WORKFLOW_PREFIX + jobId;
    }

    public static String asyncId(Long jobId) {
        return ASYNC_PREFIX + jobId;
    }

    /** Recovers the numeric id from a {@code wf-} handle for {@code check_job_status}. */
    public static Long parseWorkflowId(String jobId) {
        // Runs before parse so that a job- id gets this older-job message instead of parse's
        // generic redirect to get_job_status.
        if (jobId != null && jobId.trim().startsWith(ASYNC_PREFIX)) {
            throw new McpInvalidContextException("Job id " + jobId.trim()
                    + " is from an older job that can no longer be polled. Start the shred or export again to get a wf- job id.");
        }
        return parse(jobId, WORKFLOW_PREFIX, ASYNC_PREFIX, "check_job_status", "get_job_status");
    }

    /** Recovers the numeric id from a {@code job-} handle for {@code get_job_status}. */
    public static Long parseAsyncId(String jobId) {
        return parse(jobId, ASYNC_PREFIX, WORKFLOW_PREFIX, "get_job_status", "check_job_status");
    }

    private static Long parse(String jobId, String expectedPrefix, String otherPrefix, String thisTool, String otherTool) {
        // Null, empty and whitespace-only ids are all rejected before any trimming or prefix
        // check.
        if (jobId == null || jobId.isBlank()) {
            throw new McpInvalidContextException("A job id is required");
        }
        String value = jobId.trim();
        // The other tool's prefix is checked first, so parseAsyncId("wf-12") fails with a message
        // pointing to check_job_status instead of reporting an unparseable number.
        if (value.startsWith(otherPrefix)) {
            throw new McpInvalidContextException("Job id " + value + " belongs to " + otherTool
                    + ". Poll it with " + otherTool + " rather than " + thisTool + ".");
        }
        // The prefix is optional, so a bare "42" parses to 42, exactly as "job-42" does.
        if (value.startsWith(expectedPrefix)) {
            value = value.substring(expectedPrefix.length());
        }
        try {
            // Long.valueOf accepts a leading sign, so "wf--5" yields -5; non-numeric input such as
            // "wf-abc" becomes an McpInvalidContextException that quotes the untrimmed id.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new McpInvalidContextException("Job id is not recognised: " + jobId);
        }
    }

    /** Maps a raw status to one of the tool-level statuses above, for submission responses. */
    public static String normaliseSubmissionStatus(String status) {
        return terminalStatus(status, ACCEPTED);
    }

    /** Maps a raw status to one of the tool-level statuses above, for polling responses. */
    public static String normalisePollStatus(String status) {
        return terminalStatus(status, RUNNING);
    }

    /**
     * Returns COMPLETE or FAILED for recognised terminal statuses, and the caller's default for
     * null, blank or any other value.
     */
    private static String terminalStatus(String status, String notTerminal) {
        if (status == null || status.isBlank()) {
            return notTerminal;
        }
        // Matching ignores case and surrounding whitespace, so " Completed " maps to COMPLETE and
        // "ERROR" maps to FAILED, while a value like "cancelled" falls through to the default.
        return switch (status.trim().toLowerCase()) {
            case "complete", "completed" -> COMPLETE;
            case "failed", "error" -> FAILED;
            default -> notTerminal;
        };
    }
}
