/*
 * Filters a chat's SharePoint-backed documents down to the ids that can still be read. Each
 * document must first pass the workspace site-policy check. It then either matches the per-user
 * verified-hash cache or is queued for a live hash check, which uses the signed-in context of the
 * current web request. Live checks stop after MAX_LIVE_CHECKS, and queued documents beyond that
 * cap, or all of them when no signed-in context exists, are left out of the result. Exact matches
 * are written back to the cache, so later calls on the same hash skip the probe.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.domain.SharepointHashCheckResult;
import com.calvitra.collection.service.CollectionService;
import com.calvitra.collection.service.RequestContextService;
import com.calvitra.collection.service.SharepointContentAccessService;
import com.calvitra.collection.service.SharepointHashVerificationCache;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Decides which SharePoint drafting sources can still be read, asked of SharePoint itself.
 *
 * <p>A SharePoint source is only readable when the site policy allows it and the file behind it
 * can still be reached with the signed-in user's token, which is reachable only from inside a
 * web request with a session.
 *
 * <p>An exact hash match is cached per user and document, so a matching file is not asked about
 * again while its hash stays the same.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WriterSharepointAccess {

    /** Most files probed per resolution. */
    static final int MAX_LIVE_CHECKS = 20;

    /**
     * MISMATCH counts as readable because SharePoint still produced the file, only with changed
     * content; every other result drops the document from the result.
     */
    private static final Set<SharepointHashCheckResult> STILL_READABLE =
            Set.of(SharepointHashCheckResult.MATCH, SharepointHashCheckResult.MISMATCH);

    private final RequestContextService requestContextService;
    private final CollectionService collectionService;
    private final SharepointHashVerificationCache verifiedHashes;
    private final SharepointContentAccessService sitePolicy;

    /**
     * The subset of a chat's SharePoint sources that can still be read.
     *
     * @param workspaceId         the workspace whose site policy the sources are checked against
     * @param workspaceUserId     the user whose sign-in the check rides on
     * @param sharepointDocuments the chat's SharePoint sources
     * @return the ids of the sources still readable
     */
    public Set<Integer> readable(int workspaceId, int workspaceUserId, List<RagDocument> sharepointDocuments) {
        // Accumulates ids confirmed either by the cache or by a live check; documents rejected by
        // policy never enter it.
        Set<Integer> readable = new HashSet<>();
        // Documents that passed policy but are not covered by a cached hash, kept in input order
        // so the cap below takes the first ones.
        List<RagDocument> needingProbe = new ArrayList<>();

        for (RagDocument document : sharepointDocuments) {
            if (!allowedBySitePolicy(workspaceId, document)) {
                continue;
            }
            // A cache hit needs the cached hash to equal the document's current hash: cached "a"
            // with the document now "b" sends the document to a probe, and a null document hash
            // never equals.
            Optional<String> verified = verifiedHashes.getVerifiedHash(workspaceUserId, document.getId());
            if (verified.isPresent() && verified.get().equals(document.getHash())) {
                readable.add(document.getId());
            } else {
                needingProbe.add(document);
            }
        }
        // Returning here means the web request is never consulted when the cache covers
        // everything, so a fully cached call works outside a request too.
        if (needingProbe.isEmpty()) {
            return readable;
        }

        Optional<RequestContext> signedIn = currentRequestContext();
        // Documents that still need a probe are simply absent from the result here, which callers
        // read as unreadable.
        if (signedIn.isEmpty()) {
            // With no sign-in to ask with, a SharePoint source cannot be shown to still exist,
            // so it is treated as missing rather than guessed to still be there.
            return readable;
        }

        // With 25 documents needing a probe, only the first 20 are checked; the last 5 are neither
        // probed nor added, so they count as unreadable for this call.
        needingProbe.stream()
                .limit(MAX_LIVE_CHECKS)
                .forEach(document -> {
                    SharepointHashCheckResult result =
                            collectionService.checkSharepointHash(document, signedIn.get()).result();
                    // Only an exact match is cached; a file that changed still counts as readable.
                    if (result == SharepointHashCheckResult.MATCH) {
                        // The document's current hash is stored, so the cache stays valid only
                        // until the document's hash changes.
                        verifiedHashes.recordVerified(workspaceUserId, document.getId(), document.getHash());
                    }
                    if (STILL_READABLE.contains(result)) {
                        readable.add(document.getId());
                    }
                });
        return readable;
    }

    /** The host/site/path policy; a document it rejects is never probed. */
    private boolean allowedBySitePolicy(int workspaceId, RagDocument document) {
        try {
            // Only whether this call throws matters; its return value is discarded.
            sitePolicy.downloadTarget(
                    workspaceId,
                    document.getSharepointHost(),
                    document.getSharepointSitePath(),
                    document.getSharepointFilePathFromSite());
            return true;
        } catch (RuntimeException e) {
            // Any runtime failure, whether a policy rejection or bad path data, is treated as not
            // allowed rather than propagated.
            return false;
        }
    }

    /**
     * Resolves the signed-in request context from the current web request.
     *
     * <p>Empty when there is no request, no session, no access token, or the context cannot be
     * built; a failure here never breaks the resolution.
     */
    private Optional<RequestContext> currentRequestContext() {
        // Outside a servlet request, such as on a background thread, there are no request
        // attributes and so no sign-in to use.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
            return Optional.empty();
        }
        HttpServletRequest request = attributes.getRequest();
        // getSession(false) only looks for an existing session and does not create one, so an
        // anonymous request stays empty.
        if (request.getSession(false) == null) {
            return Optional.empty();
        }
        try {
            RequestContext context = requestContextService.buildRequestContext(request);
            // Both the token response and the token inside it must be present; a context without a
            // token could not authenticate the probes.
            boolean signedIn = context.getAccessTokenResponse() != null
                    && context.getAccessTokenResponse().getAccessToken() != null;
            return signedIn ? Optional.of(context) : Optional.empty();
        } catch (Exception e) {
            log.warn("Could not read the SharePoint sign-in for a Visi Writer chat; its SharePoint sources stay unavailable", e);
            return Optional.empty();
        }
    }
}
