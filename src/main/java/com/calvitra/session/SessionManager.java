/*
 * Tracks and ends user sessions through Spring Security's SessionRegistry, which is held in a
 * static field so the static helpers can reach it. Every registry read or expiry runs while
 * holding the registry object's monitor. Expiring a user's sessions also releases the edit locks
 * that user holds across many services and revokes add-in tokens. The request check
 * isSessionExpired(req, res) turns a registry-expired session into a redirect or an error, taking
 * the status from a small bounded map of per-user codes.
 */
package com.calvitra.session;

import com.calvitra.addinauth.service.AddinTokenService;
import com.calvitra.archivestatus.service.ArchiveStatusService;
import com.calvitra.collection.service.CollectionEditAccessService;
import com.calvitra.config.HttpBasicSecurityConfiguration;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionary.service.DictionaryTypesService;
import com.calvitra.exception.dictionary.DictionaryException;
import com.calvitra.nextgen.kanbanstages.service.OpportunityStagesService;
import com.calvitra.nextgen.kanbanstages.service.ProposalStagesService;
import com.calvitra.nextgen.service.acronym.AcronymReportLockService;
import com.calvitra.nextgen.service.amendment.AmendmentContractLockService;
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityLockService;
import com.calvitra.nextgen.service.amendment.AmendmentProposalLockService;
import com.calvitra.nextgen.service.documenteditor.ContractDocumentEditorLockService;
import com.calvitra.nextgen.service.documenteditor.OpportunityDocumentEditorLockService;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorLockService;
import com.calvitra.nextgen.service.shredding.ContractShreddingLockService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingLockService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingLockService;
import com.calvitra.prompts.service.PromptCategoriesLockService;
import com.calvitra.proposaloutline.service.ProposalOutlineLockService;
import com.calvitra.proposaloutline.service.RequirementTypeSettingsService;
import com.calvitra.settings.service.CollectionCategoriesService;
import com.calvitra.settings.service.ContractCategoriesService;
import com.calvitra.settings.service.DiscoveryIgnoreListService;
import com.calvitra.shreddingtemplate.service.ShreddingTemplateLockService;
import com.calvitra.styleguide.service.StyleGuideLockService;
import com.calvitra.utils.CommonUtils;
import com.calvitra.watchwords.service.WatchWordListService;
import com.calvitra.watchwords.service.WatchwordListCategoriesService;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Slf4j
@Component
@Qualifier("VTSessionManager")
@RequiredArgsConstructor
public class SessionManager {

    /**
     * Status codes above the HTTP 5xx range that callers store via addInvalidSessionMessage; they
     * are later sent as the error status to AJAX requests on an expired session.
     */
    public static final int SESSION_EXPIRED_BY_PERMISSIONS = 901;
    public static final int SESSION_EXPIRED_BY_ADMIN = 902;
    public static final int INVALID_SESSIONS_MAP_LIMIT = 50;
    /**
     * Holds per-user status codes in insertion order. removeEldestEntry drops the oldest entry
     * once a put pushes the size past 50, so at most 50 users keep a code and an evicted user gets
     * the 401 default. The synchronized wrapper guards only single calls, not check-then-act
     * pairs.
     */
    private static final Map<String, Integer> invalidSessions = Collections.synchronizedMap(new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > INVALID_SESSIONS_MAP_LIMIT;
        }
    });
    /**
     * Set by setMySessReg, and every static method here locks on and reads it, so they must not
     * run before injection or the synchronized block throws NullPointerException.
     */
    public static SessionRegistry theSessionRegistry;

    private final DictionaryService dictionaryService;
    private final DiscoveryIgnoreListService discoveryIgnoreListService;
    private final DictionaryTypesService dictionaryTypesService;
    private final ProposalDocumentEditorLockService proposalDocumentEditorLockService;
    private final OpportunityDocumentEditorLockService opportunityDocumentEditorLockService;
    private final ContractDocumentEditorLockService contractDocumentEditorLockService;
    private final AmendmentProposalLockService amendmentProposalLockService;
    private final AmendmentOpportunityLockService amendmentOpportunityLockService;
    private final AmendmentContractLockService amendmentContractLockService;
    private final OpportunityShreddingLockService opportunityShreddingLockService;
    private final ProposalShreddingLockService proposalShreddingLockService;
    private final ContractShreddingLockService contractShreddingLockService;
    private final ProposalOutlineLockService proposalOutlineLockService;
    private final AcronymReportLockService acronymReportLockService;
    private final PromptCategoriesLockService promptCategoriesLockService;
    private final CollectionCategoriesService collectionCategoriesService;
    private final CollectionEditAccessService collectionEditAccessService;
    private final ContractCategoriesService contractCategoriesService;
    private final ArchiveStatusService archiveStatusService;
    private final RequirementTypeSettingsService requirementTypeSettingsService;
    private final WatchWordListService watchWordListService;
    private final WatchwordListCategoriesService watchwordListCategoriesService;
    private final ProposalStagesService proposalStagesService;
    private final OpportunityStagesService opportunityStagesService;
    private final ShreddingTemplateLockService shreddingTemplateLockService;
    private final StyleGuideLockService styleGuideLockService;
    private final AddinTokenService addinTokenService;

    @Autowired
    @Lazy
    public void setMySessReg(SessionRegistry sessionRegistry) {
        theSessionRegistry = sessionRegistry;
    }

    public List<SessionInformation> getAllActiveSessions(final String username) {
        synchronized (theSessionRegistry) {
            // Principals that are neither a User nor a String map to a null username and never
            // match; matching ignores case, so "ADMIN" and "admin" principals both count.
            final List<Object> principals = theSessionRegistry.getAllPrincipals().stream().filter(p -> username.equalsIgnoreCase(getPrincipalUsername(p))).toList();
            // Passing false leaves out sessions already marked expired, so the list holds only
            // live sessions across all matching principals.
            return principals.stream()
                    .flatMap(p -> theSessionRegistry.getAllSessions(p, false).stream())
                            .collect(Collectors.toList());
        }
    }

    public boolean isUserLoggedIn(String username) {
        // True only when at least one non-expired registry session matches the name.
        return !getAllActiveSessions(username).isEmpty();
    }

    public static boolean isSessionExpired(final String sessionId) {
        synchronized (theSessionRegistry) {
            // An unknown session id gives false; only a registry entry marked expired yields true.
            return Optional.ofNullable(theSessionRegistry.getSessionInformation(sessionId))
                    .map(SessionInformation::isExpired).orElse(false);
        }
    }

    public static Object getPrincipalFromSession(final String sessionId) {
        synchronized (theSessionRegistry) {
            // Gives null for a session id the registry does not know.
            return Optional.ofNullable(theSessionRegistry.getSessionInformation(sessionId))
                    .map(SessionInformation::getPrincipal).orElse(null);
        }
    }

    public void expireUserSessions(final String user) {
        synchronized (theSessionRegistry) {
            // Expire all sessions for the user
            getAllActiveSessions(user).forEach(SessionInformation::expireNow);

            // Lock release runs inside the registry lock, after expiry. The services are called in
            // sequence, so an exception from one skips the rest; it is only logged, never
            // rethrown.
            try {
                releaseAllLocksForUser(user);
            } catch (final Exception e) {
                log.info(CommonUtils.getStackTrace(e));
            }
        }
        // Revoke the user's add-in refresh tokens and access tokens
        try {
            // Token revocation runs outside the registry lock and runs even when lock release
            // failed. A failure is only logged as a warning, and if the refresh-token call throws,
            // the access-token call is skipped.
            final int revoked = addinTokenService.revokeAllForUser(user);
            addinTokenService.revokeAccessTokensForUser(user);
            log.info("Revoked {} add-in refresh tokens and all access tokens for user {}", revoked, user);
        } catch (final Exception e) {
            log.warn("Failed to revoke add-in tokens for user {}: {}", user, e.getMessage());
        }
    }

    /**
     * Only marks the sessions expired, leaving locks and add-in tokens untouched, unlike
     * expireUserSessions.
     */
    public void expireJolokiaUserSessions(final String user) {
        synchronized (theSessionRegistry) {
            // Expire all sessions for the user
            getAllActiveSessions(user).forEach(SessionInformation::expireNow);
        }
    }

    /**
     * Calls every lock-holding service in a fixed order, passing false wherever
     * updateAllLocksForUser is used; the first DictionaryException, SQLException or runtime
     * exception ends the sequence.
     */
    private void releaseAllLocksForUser(final String username) throws DictionaryException, SQLException {
        dictionaryService.updateAllLocksForUser(username, false);
        discoveryIgnoreListService.updateAllLocksForUser(false, username);
        dictionaryTypesService.updateAllLocksForUser(false, username);
        opportunityDocumentEditorLockService.updateAllLocksForUser(false, username);
        proposalDocumentEditorLockService.updateAllLocksForUser(false, username);
        contractDocumentEditorLockService.updateAllLocksForUser(false, username);
        amendmentOpportunityLockService.updateAllLocksForUser(false, username);
        amendmentProposalLockService.updateAllLocksForUser(false, username);
        amendmentContractLockService.updateAllLocksForUser(false, username);
        opportunityShreddingLockService.updateAllLocksForUser(false, username);
        proposalShreddingLockService.updateAllLocksForUser(false, username);
        contractShreddingLockService.updateAllLocksForUser(false, username);
        proposalOutlineLockService.updateAllLocksForUser(false, username);
        acronymReportLockService.updateAllLocksForUser(false, username);
        promptCategoriesLockService.updateAllLocksForUser(false, username);
        collectionCategoriesService.updateAllLocksForUser(false, username);
        collectionEditAccessService.releaseAllLocksForUser(username);
        contractCategoriesService.updateAllLocksForUser(false, username);
        archiveStatusService.updateAllLocksForUser(false, username);
        requirementTypeSettingsService.updateAllLocksForUser(false, username);
        watchWordListService.updateAllLocksForUser(false, username);
        watchwordListCategoriesService.updateAllLocksForUser(false, username);
        proposalStagesService.releaseAllLocksForUser(username);
        opportunityStagesService.releaseAllLocksForUser(username);
        shreddingTemplateLockService.releaseAllLocksForUser(username);
        styleGuideLockService.releaseAllLocksForUser(username);
    }

    /**
     * Expires every live session of every principal and releases locks once per session, so a user
     * with three sessions has releaseAllLocksForUser run three times.
     */
    public void expireAllSessions() {
        synchronized (theSessionRegistry) {
            theSessionRegistry.getAllPrincipals().forEach(p ->
                    theSessionRegistry.getAllSessions(p, false).forEach(s -> {
                        s.expireNow();
                        try {
                            final String username = getPrincipalUsername(p);
                            releaseAllLocksForUser(username);
                        } catch (final Exception e) {
                            // A failed release is logged and the loop goes on, so the session
                            // stays expired and the remaining sessions are still processed.
                            log.info("Could not expire session for user {}", p);
                        }
                        log.info("Session expired for User {} session: {}", p, s.getSessionId());
                    }));
        }
    }

    /**
     * Returns the name of a Spring Security User or the String itself; any other principal type,
     * or null, gives null.
     */
    public static String getPrincipalUsername(final Object principal) {
        String username = null;
        if (principal instanceof final User user) {
            username = user.getUsername();
        } else if (principal instanceof final String string) {
            username = string;
        }
        return username;
    }

    /**
     * Returns true only after writing a redirect or an error to the response, so the caller should
     * stop handling the request; false means the response was not touched.
     */
    public static boolean isSessionExpired(final ServletRequest req, final ServletResponse res) throws IOException {
        final HttpServletRequest request = ((HttpServletRequest)req);
        final HttpServletResponse response = ((HttpServletResponse)res);

        // in case there is a session
        final HttpSession session  = request.getSession(false);
        if(session != null) {
            // Expiry here is the registry's flag, set by expireNow in the methods above, not the
            // container's own timeout.
            final var isExpired = SessionManager.isSessionExpired(session.getId());

            if(isExpired){
                // Read before the session is invalidated below.
                final Object principal = SessionManager.getPrincipalFromSession(session.getId());
                final AntPathMatcher matcher = new AntPathMatcher();
                // A URI that matches any unprotected Ant pattern lets an expired session through
                // with no response written.
                final boolean isProtectedUrl = Arrays.stream(HttpBasicSecurityConfiguration.unprotectedUrls)
                        .noneMatch(p -> matcher.match(p, request.getRequestURI()));
                if(isProtectedUrl){
                    // getSession() returns this same session because invalidate has not run yet;
                    // clearing the stored context and the thread's authentication drops the login
                    // for this request.
                    request.getSession().removeAttribute("SPRING_SECURITY_CONTEXT");
                    SecurityContextHolder.getContext().setAuthentication(null);

                    // Invalidate the session in the container
                    try {
                        // invalidate throws IllegalStateException when the session is already
                        // invalid, which the catch absorbs.
                        session.invalidate();
                    } catch (final Exception e) {
                        // Session already invalidated or other issue, safe to ignore
                    }

                    // Any value of the X-Requested-With header counts as AJAX.
                    final boolean isAjaxRequest = request.getHeader("X-Requested-With") != null;
                    if (isAjaxRequest) {
                        final String username = SessionManager.getPrincipalUsername(principal);
                        // Sends the code stored for the user, e.g. 902 after
                        // addInvalidSessionMessage(user, 902), otherwise 401; removing the entry
                        // afterwards makes later requests get 401.
                        response.sendError(SessionManager.getInvalidSessionMessage(username));

                        // Clear the stored status code for the user
                        SessionManager.removeInvalidSessionMessage(username);
                    } else {
                        // Redirect to the start page
                        response.sendRedirect("/");
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Instance wrapper over the static check, for callers that hold this bean.
     */
    public boolean sessionExpired(final ServletRequest req, final ServletResponse res) throws IOException {
        return isSessionExpired(req, res);
    }

    public static int getInvalidSessionMessage(final String username) {
        // A missing entry gives 401 (SC_UNAUTHORIZED).
        final Integer status = invalidSessions.get(username);
        return Objects.nonNull(status) ? status : HttpServletResponse.SC_UNAUTHORIZED;
    }

    public static void addInvalidSessionMessage(final String username, final int httpStatusCode) {
        // Removing first makes the put re-insert the key at the end of insertion order, so a
        // refreshed user becomes the newest entry and the last to be evicted. A plain put on an
        // existing key would keep its old position.
        if (invalidSessions.containsKey(username)) {
            invalidSessions.remove(username);
        }
        invalidSessions.put(username, httpStatusCode);
    }

    public static void removeInvalidSessionMessage(final String username) {
        // Does nothing when the user has no entry.
        invalidSessions.remove(username);
    }

}
