/*
 * Answers questions about where a file came from: which portal an attachment came from, which
 * source names count as one origin, and whether the client sends chunks. The portal checks compare
 * plain strings against the constant names, so callers pass source names, not enum values.
 */
package com.calvitra.queue.domain.enums;

import java.util.List;

/**
 * Origin of a file in the pipeline.
 * <p>
 * {@link #SAM_GOV} and {@link #PIEE} are both portal imports; a fetcher attachment is told
 * apart via {@link #forFetcherAttachment(String)}, and the two count as the same origin in
 * {@link #sameOriginSources()}.
 */
public enum FileSourceEnum {
    LOCAL,
    SHAREPOINT,
    VT_EDITOR,
    SAM_GOV,
    ADDIN,
    MCP,
    PIEE;

    /** Prefix of attachment ids that come from PIEE. */
    private static final String PIEE_ATTACHMENT_ID_PREFIX = "piee-";

    /**
     * Resolves a fetcher attachment to its origin: ids with the PIEE prefix map to
     * {@link #PIEE}; all others map to {@link #SAM_GOV}.
     */
    public static FileSourceEnum forFetcherAttachment(String sourceAttachmentId) {
        // A null id does not fail and resolves to SAM_GOV; for example, "piee-12" gives PIEE and
        // "abc" gives SAM_GOV.
        return sourceAttachmentId != null && sourceAttachmentId.startsWith(PIEE_ATTACHMENT_ID_PREFIX)
                ? PIEE : SAM_GOV;
    }

    /**
     * Whether the given source name denotes a portal import ({@link #SAM_GOV} or {@link #PIEE}).
     */
    public static boolean isPortalImport(String sourceEnvironment) {
        // Uses exact, case-sensitive equals on the constant names, so null or "Piee" returns
        // false.
        return SAM_GOV.name().equals(sourceEnvironment) || PIEE.name().equals(sourceEnvironment);
    }

    /** The source names that count as the same origin as this source: PIEE and SAM_GOV
     *  match each other; every other source matches only itself. */
    public List<String> sameOriginSources() {
        // For example, both PIEE and SAM_GOV give [SAM_GOV, PIEE], while LOCAL gives only [LOCAL];
        // the list returned is immutable.
        return isPortalImport(name()) ? List.of(SAM_GOV.name(), PIEE.name()) : List.of(name());
    }

    /**
     * Whether this origin sends the file in chunks; only {@link #LOCAL} and {@link #MCP} do.
     */
    public boolean isChunkingClient() {
        return this == LOCAL || this == MCP;
    }

}
