/*
 * Holds a process-wide registry that ties each user name to one managed HTTP session and drops
 * that state when a session ends. The single instance keeps three maps: session id to a credential
 * pair, user name to a session entry, and session id to the live HttpSession. clearUserSessions
 * starts from a user name and invalidates that user's tracked session. clearPasswordForSession
 * starts from a session, removes its entries, and then releases that user's edit locks across many
 * services, which it looks up through the Spring application context. Both methods lock the
 * instance, so the three maps are always changed together.
 */
package com.calvitra.session;

import com.calvitra.archivestatus.service.ArchiveStatusService;
import com.calvitra.collection.service.CollectionEditAccessService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionary.service.DictionaryTypesService;
import com.calvitra.nextgen.service.acronym.AcronymReportLockService;
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityLockService;
import com.calvitra.nextgen.service.amendment.AmendmentProposalLockService;
import com.calvitra.nextgen.service.documenteditor.OpportunityDocumentEditorLockService;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorLockService;
import com.calvitra.nextgen.service.shredding.OpportunityShreddingLockService;
import com.calvitra.nextgen.service.shredding.ProposalShreddingLockService;
import com.calvitra.prompts.service.PromptCategoriesLockService;
import com.calvitra.proposaloutline.service.RequirementTypeSettingsService;
import com.calvitra.settings.service.CollectionCategoriesService;
import com.calvitra.settings.service.ContractCategoriesService;
import com.calvitra.settings.service.DiscoveryIgnoreListService;
import com.calvitra.shreddingtemplate.service.ShreddingTemplateLockService;
import com.calvitra.styleguide.service.StyleGuideLockService;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.watchwords.service.WatchWordListService;
import com.calvitra.watchwords.service.WatchwordListCategoriesService;

import jakarta.servlet.http.HttpSession;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;

@Slf4j
public class SessionPasswordManager {
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still get one
     * object; it is built with new, not by Spring.
     */
    private static SessionPasswordManager _instance = null;
    /**
     * To store the map of (SessionID,(UserName,Password))
     */
    private HashMap<String, AbstractMap.SimpleEntry<String, String>> sessionCredentials = null;

    /**
     * To store the map of (UserName,(SessionID,UserName))
     */
    private Map<String, AbstractMap.SimpleEntry<String, String>> userSessions = null;


    /**
     * To store the map of (SessionID, session)
     * This is required while clearing passwords on session invalidation.
     */
    private Map<String, HttpSession> idToSessionMap = null;

    /**
     * Static getter method for retrieving the singleton instance
     */
    public static synchronized SessionPasswordManager getInstance() {
        // The check and the assignment both run inside the synchronized static method, which keeps
        // two threads from each building an instance.
        if (_instance == null) {
            _instance = new SessionPasswordManager();
        }

        return _instance;
    }

    /**
     * Private constructor for enforcing singleton instance
     */
    private SessionPasswordManager() {
        // The case-insensitive TreeMap makes "Alice" and "alice" the same key, so a user name
        // matches whatever case was stored.
        userSessions = new TreeMap<String, AbstractMap.SimpleEntry<String, String>>(String.CASE_INSENSITIVE_ORDER);
        sessionCredentials = new HashMap<String, AbstractMap.SimpleEntry<String, String>>();
        idToSessionMap = new HashMap<String, HttpSession>();
    }

    /**
     * Clears userSessions associated with UserName
     *
     * @param userName
     *            - UserName for which stored session passwords has to be removed
     */
    public synchronized void clearUserSessions(String userName) {
        // The removed entry's key is used as the session id for the other two maps; if the user
        // has no entry, nothing is removed or invalidated.
        AbstractMap.SimpleEntry<String, String> userSession = userSessions.remove(userName);
        if (userSession != null) {
            sessionCredentials.remove(userSession.getKey());
            HttpSession theSession = idToSessionMap.remove(userSession.getKey());
            // HttpSession.invalidate throws IllegalStateException on a session that is already
            // invalid; that case is only logged, and the map entries stay removed.
            try {
                if (theSession != null) {
                    theSession.invalidate();
                }
            } catch (IllegalStateException e) {
                log.warn("Trying to invalidate an already invalidated session for user {}", userName);
            }
        }
    }

    /**
     * This method removes the session from SessionManager. When the session is removed, the
     * corresponding password will also be removed and all locks held by its user released.
     *
     * @param session
     *            - session that has to be removed
     */
    public synchronized void clearPasswordForSession(HttpSession session) {
        // The credential entry is removed before the user name is known, so it goes even when no
        // user name is found later.
        AbstractMap.SimpleEntry<String, String> sessionInfo = sessionCredentials.remove(session.getId());

        String uName = (sessionInfo != null) ? sessionInfo.getKey() : null;
        // Falls back to the "username" session attribute when no credential entry exists; with
        // neither, the method does nothing more and no locks are released.
        uName = (uName != null) ? uName : (String) session.getAttribute("username");
        if (uName != null) {
            log.info("Session Id:{} invalidated..removing password for user:{}", session.getId(), uName);
            // The user's entry is removed only if it still points at this session; if the user's
            // entry names session B and session A ends, the entry for B is kept. The empty-string
            // default just avoids calling equals on null.
            String managedSessionId = (userSessions.containsKey(uName))?userSessions.get(uName).getKey():"";
            if (managedSessionId.equals(session.getId())) {
                userSessions.remove(uName);
            }
            // Unlike the user entry, the id-to-session entry is always dropped for the ending
            // session.
            idToSessionMap.remove(session.getId());

            // Beans are fetched from the static context because this object is not created by
            // Spring. One try block covers every lookup and release, so the first failing lookup
            // or call skips all later releases and is only logged; the map cleanup above has
            // already happened.
            try{
                ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
                DictionaryService dictionaryService = applicationContext.getBean(DictionaryService.class);
                DiscoveryIgnoreListService discoveryIgnoreListService = applicationContext.getBean(DiscoveryIgnoreListService.class);
                DictionaryTypesService dictionaryTypesService = applicationContext.getBean(DictionaryTypesService.class);
                OpportunityDocumentEditorLockService opportunityDocumentEditorLockService = applicationContext.getBean(
                        OpportunityDocumentEditorLockService.class);
                ProposalDocumentEditorLockService proposalDocumentEditorLockService = applicationContext.getBean(
                        ProposalDocumentEditorLockService.class);
                AmendmentOpportunityLockService amendmentOpportunityLockService = applicationContext.getBean(
                        AmendmentOpportunityLockService.class);
                AmendmentProposalLockService amendmentProposalLockService = applicationContext.getBean(
                        AmendmentProposalLockService.class);
                OpportunityShreddingLockService opportunityShreddingLockService =
                        applicationContext.getBean(OpportunityShreddingLockService.class);
                ProposalShreddingLockService proposalShreddingLockService = applicationContext.getBean(
                        ProposalShreddingLockService.class);
                AcronymReportLockService acronymReportLockService = applicationContext.getBean(AcronymReportLockService.class);
                PromptCategoriesLockService promptCategoriesLockService = applicationContext.getBean(PromptCategoriesLockService.class);
                CollectionCategoriesService collectionCategoriesService = applicationContext.getBean(CollectionCategoriesService.class);
                ContractCategoriesService contractCategoriesService = applicationContext.getBean(ContractCategoriesService.class);
                ArchiveStatusService archiveStatusService = applicationContext.getBean(ArchiveStatusService.class);

                // This service takes the user name first and the false flag second, the reverse of
                // the other updateAllLocksForUser calls.
                dictionaryService.updateAllLocksForUser(uName, false);
                discoveryIgnoreListService.updateAllLocksForUser(false, uName);
                dictionaryTypesService.updateAllLocksForUser(false, uName);
                opportunityDocumentEditorLockService.updateAllLocksForUser(false, uName);
                proposalDocumentEditorLockService.updateAllLocksForUser(false, uName);
                amendmentOpportunityLockService.updateAllLocksForUser(false, uName);
                amendmentProposalLockService.updateAllLocksForUser(false, uName);
                opportunityShreddingLockService.updateAllLocksForUser(false, uName);
                proposalShreddingLockService.updateAllLocksForUser(false, uName);
                acronymReportLockService.updateAllLocksForUser(false, uName);
                promptCategoriesLockService.updateAllLocksForUser(false, uName);
                collectionCategoriesService.updateAllLocksForUser(false, uName);
                // This bean is looked up in the middle of the release sequence, so a failure in
                // any earlier release means it is never fetched.
                CollectionEditAccessService collectionEditAccessService =
                    applicationContext.getBean(CollectionEditAccessService.class);
                collectionEditAccessService.releaseAllLocksForUser(uName);
                contractCategoriesService.updateAllLocksForUser(false, uName);
                archiveStatusService.updateAllLocksForUser(false, uName);

                WatchWordListService watchWordListService = applicationContext.getBean(WatchWordListService.class);
                watchWordListService.updateAllLocksForUser(false, uName);
                WatchwordListCategoriesService watchwordListCategoriesService = applicationContext.getBean(WatchwordListCategoriesService.class);
                watchwordListCategoriesService.updateAllLocksForUser(false, uName);

                ShreddingTemplateLockService shreddingTemplateLockService = applicationContext.getBean(ShreddingTemplateLockService.class);
                shreddingTemplateLockService.releaseAllLocksForUser(uName);

                StyleGuideLockService styleGuideLockService = applicationContext.getBean(StyleGuideLockService.class);
                styleGuideLockService.releaseAllLocksForUser(uName);

                RequirementTypeSettingsService requirementTypeSettingsService = applicationContext.getBean(
                    RequirementTypeSettingsService.class);
                requirementTypeSettingsService.updateAllLocksForUser(false, uName);



            } catch (Exception e) {
                log.error(e.getLocalizedMessage(),e);
            }


        }
    }
}
