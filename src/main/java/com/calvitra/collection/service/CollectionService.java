/*
 * Manages document collections for workspace users. It lists the collections a viewer can see,
 * filling each with its documents, categories and named people. It creates, updates and deletes
 * collections, checking sharing, edit access and names, and records each lifecycle change in the
 * activity log. It tracks document upload status and decides which documents to upload or
 * re-index, comparing SharePoint hashes with the caller's tokens and keeping refreshed tokens in
 * the request context for later calls. It serves a document's bytes for download through a
 * temporary file. Creation is serialized per username through an in-memory lock map.
 */
package com.calvitra.collection.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionActor;
import com.calvitra.collection.domain.CollectionCreator;
import com.calvitra.collection.domain.CollectionPerson;
import com.calvitra.collection.domain.CollectionRequest;
import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.collection.domain.CollectionVisibility;
import com.calvitra.collection.domain.CollectionsResponse;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.collection.domain.RagDocumentStatus;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.domain.SharepointHashCheck;
import com.calvitra.collection.exception.CollectionErrorCode;
import com.calvitra.collection.exception.CollectionException;
import com.calvitra.collection.exception.SharepointAuthenticationRequiredException;
import com.calvitra.collection.exception.SharepointPolicyException;
import com.calvitra.collection.repository.CollectionDocumentsRepository;
import com.calvitra.collection.repository.CollectionPeopleRepository;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.collection.repository.RagDocumentStatusRepository;
import com.calvitra.collection.util.SharepointUpstreamErrors;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.HashResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.exception.DocumentQueueLockException;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.notification.collectioneditor.CollectionEditorAddedNotifier;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.FileUploadRepository;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.report.TermListManager;
import com.calvitra.security.InputValidation;
import com.calvitra.settings.service.CollectionCategoriesService;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class CollectionService {
    /**
     * Spring injects a lazy proxy here, so the real bean is looked up on the first method call,
     * not when this service is built.
     */
    @Lazy @Autowired private SharepointContentAccessService contentAccessService;
    @Lazy @Autowired private AddinSharepointTokenStore addinSharepointTokenStore;
    @Lazy @Autowired private CollectionPeopleRepository collectionPeopleRepository;
    @Lazy @Autowired private CollectionEditAccessService editAccess;
    @Lazy @Autowired private CollectionSharingService collectionSharingService;
    @Lazy @Autowired private CollectionEditorAddedNotifier collectionEditorAddedNotifier;

    /**
     * Message of the DocumentQueueLockException thrown when a second creation by the same username
     * overlaps one that still holds that user's lock.
     */
    private static final String COLLECTION_IN_PROGRESS_LOCK = "A document collection creation is already in progress for this user. Please wait for the current operation to complete before initiating a new one.";
    private static final String COLLECTIONS_ARE_DISABLED = "Collections are disabled";
    private static final String COLLECTION_NAME_CANNOT_BE_NULL_OR_EMPTY = "Collection name cannot be null or empty";
    private static final String COLLECTION_NAME_CONTAINS_INVALID_CHARACTERS = "Collection name contains invalid characters";
    /**
     * The {@code metadata} key carrying a collection's name in its lifecycle
     * activity events.
     */
    private static final String METADATA_NAME_KEY = "name";
    /**
     * The HTTP status SharePoint returns (and the connector relays) when a
     * document no longer exists.
     */
    private static final int SHAREPOINT_NOT_FOUND = 404;

    private final RagDocumentStatusRepository ragDocumentStatusRepository;
    private final CollectionRepository collectionRepository;
    private final RagDocumentRepository ragDocumentRepository;
    private final CollectionDocumentsRepository collectionDocumentsRepository;
    private final DocumentQueueNotificationService notificationService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final RagApiService ragApiService;
    private final ConnectorService connectorService;
    private final CollectionViewers collectionViewers;
    private final SystemAiSettingsService systemAiSettingsService;
    private final CollectionsSettingsService collectionsSettingsService;
    private final CollectionCategoriesService collectionCategoriesService;
    private final FileUploadRepository fileUploadRepository;
    private final ActivityLogService activityLogService;

    /**
     * One lock per username, created on first use and shared by every later creation call for that
     * name across all workspaces, so one user's creations never overlap even in different
     * workspaces.
     */
    private final ConcurrentHashMap<String, Lock> userLocks = new ConcurrentHashMap<>();

    /**
     * Builds the list view: the collections visible to the viewer, fully populated, plus all
     * workspace users (the empty exclusion list leaves none out), the enabled flag and whether the
     * viewer may share local files.
     */
    @Transactional
    public CollectionsResponse getCollectionsForUser(int workspaceUserId, int workspaceId, String username) throws SQLException {
        SystemAiSettingsResolvedDto settings = systemAiSettingsService.getSystemAiSettings();
        CollectionViewer viewer = collectionViewers.of(workspaceUserId, workspaceId);
        List<Collection> collections = collectionRepository.getCollectionsForUser(viewer);
        populateCollections(collections, workspaceUserId, username);

        return CollectionsResponse.builder()
                .collections(collections)
                .users(workspaceUsersRepository.getWorkspaceUsersExcludingUsers(workspaceId, List.of()))
                .collectionsEnabled(collectionsEnabled(settings))
                .collectionSharingEnabled(viewer.localFileSharingAllowed())
                .build();
    }

    /**
     * Whether collections are available in this workspace. Under the
     * collections settings form, the admin's saved {@code enabled} answer is
     * the single deciding answer; the legacy system settings flag speaks only
     * before the form is first saved.
     */
    private boolean collectionsEnabled(SystemAiSettingsResolvedDto settings) {
        // When the collections settings form applies, its answer alone decides, even if the legacy
        // flag says otherwise.
        if (collectionsSettingsService.appliesHere()) {
            return collectionsSettingsService.isEffectivelyEnabled();
        }
        // Missing legacy settings count as disabled.
        return settings != null && settings.isRagEnabled();
    }

    /**
     * Fills each collection's rendering data — documents, categories and the
     * people it names; the people and lock holders are resolved in bulk.
     */
    private void populateCollections(final List<Collection> collections, final int workspaceUserId, final String username) {
        // Ids of all listed collections, so editors for all of them come back in one lookup keyed
        // by collection id.
        Set<Integer> collectionIds = collections.stream().map(Collection::getId).collect(Collectors.toSet());

        Map<Integer, List<Integer>> editorIds = collectionPeopleRepository.findEditorIds(collectionIds);
        // A single people lookup covers owners, creators, last editors and editors of every
        // collection, so the loop below only reads from maps.
        Map<Integer, CollectionPerson> people = collectionPeopleRepository.findPeople(peopleNamedBy(collections, editorIds));
        // Lock holders are stored as usernames, not workspace user ids, so their display names are
        // resolved separately; collections without a lock holder are skipped.
        Map<String, String> lockHolderNames = collectionPeopleRepository.findDisplayNames(collections.stream()
                .map(Collection::getLockedBy)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));

        // Per collection: ownership and people come from the bulk maps, while documents and
        // categories are still fetched with one query per collection.
        for (Collection collection : collections) {
            CollectionPerson owner = people.get(collection.getWorkspaceUserId());
            // Ownership is decided by comparing the collection's owner id with the requesting
            // workspace user id.
            collection.setIsOwner(Objects.equals(collection.getWorkspaceUserId(), workspaceUserId));
            collection.setOwner(owner);
            // If the owner did not resolve to a person, both owner and username stay null instead
            // of failing.
            collection.setUsername(owner == null ? null : owner.userName());
            collection.setDocuments(ragDocumentRepository.getDocumentsForCollection(collection.getId()));
            collection.setCollectionCategories(collectionCategoriesService
                    .getCollectionCategoriesOfCollection(collection.getId()));
            // Editor ids that have no matching person are dropped, so the editors list can be
            // shorter than the stored ids; a collection with no editors gets an empty list.
            collection.setEditors(editorIds.getOrDefault(collection.getId(), List.of()).stream()
                    .map(people::get)
                    .filter(Objects::nonNull)
                    .toList());
            collection.setCreatedBy(creatorOf(collection, people));
            collection.setLastEditedBy(collection.getLastUpdatedBy() == null ? null
                    : people.get(collection.getLastUpdatedBy()));
            // When no display name is found, the raw lock-holder username is shown; e.g. lockedBy
            // "jdoe" with no match displays "jdoe".
            collection.setLockedByName(collection.getLockedBy() == null ? null
                    : lockHolderNames.getOrDefault(collection.getLockedBy(), collection.getLockedBy()));
            // A null locked flag counts as unlocked, and the holder is matched by username, not by
            // workspace user id.
            collection.setLockedByCurrentUser(Boolean.TRUE.equals(collection.getLocked())
                    && Objects.equals(collection.getLockedBy(), username));
        }
    }

    /**
     * Every person any of the collections names — owners, creators, last
     * editors and editors — so they resolve in a single query.
     */
    private static Set<Integer> peopleNamedBy(final List<Collection> collections,
                                              final Map<Integer, List<Integer>> editorIds) {
        // Collects ids into a set, so a person who is owner and editor at once is looked up only
        // once; null creator or last-editor ids are left out.
        Set<Integer> ids = new HashSet<>();
        for (Collection collection : collections) {
            ids.add(collection.getWorkspaceUserId());
            if (collection.getCreatedByWorkspaceUserId() != null) {
                ids.add(collection.getCreatedByWorkspaceUserId());
            }
            if (collection.getLastUpdatedBy() != null) {
                ids.add(collection.getLastUpdatedBy());
            }
        }
        // Editors of every collection are added, including any whose collection id is missing from
        // the list.
        editorIds.values().forEach(ids::addAll);
        return ids;
    }

    /**
     * Builds the creator entry, falling back to the stored creator name when the creator id is
     * null or does not resolve to a person; the fallback has no first or last name and counts as
     * inactive.
     */
    private static CollectionCreator creatorOf(final Collection collection,
                                               final Map<Integer, CollectionPerson> people) {
        // Compared with null-safe equals, so a null creator id with owner 7 gives true; creator 7
        // with owner 7 gives false.
        boolean differsFromOwner = !Objects.equals(collection.getCreatedByWorkspaceUserId(),
                collection.getWorkspaceUserId());
        CollectionPerson creator = collection.getCreatedByWorkspaceUserId() == null ? null
                : people.get(collection.getCreatedByWorkspaceUserId());
        if (creator == null) {
            return new CollectionCreator(collection.getCreatedByName(), null, null, false, differsFromOwner);
        }
        return new CollectionCreator(creator.userName(), creator.firstName(), creator.lastName(),
                creator.active(), differsFromOwner);
    }

    /**
     * Records one collection lifecycle event in the activity log.
     *
     * <p>{@code collectionName} is the collection's current display name: the
     * name being applied on CREATE / UPDATE, the stored name on DELETE. When
     * present it is carried in the event's {@code metadata} and formatted into
     * its {@code description}.
     */
    private void recordCollectionEvent(final String username, final int workspaceId, final int collectionId,
                                       final ActionType action,
                                       final ActivityEventDescription description,
                                       final String collectionName) {
        // Every collection event shares the CONFIG area and COLLECTIONS sub-area and names the
        // collection by id as its entity.
        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.CONFIG)
                .subArea(SubArea.COLLECTIONS)
                .action(action)
                .entity(ActivityEntityType.COLLECTION, collectionId);
        // With a null name the event keeps neither description nor metadata; otherwise the
        // description template is formatted with the name, e.g. a template with one %s and name
        // "Contracts" gives that text with "Contracts" filled in.
        if (collectionName != null) {
            eventBuilder
                    .description(String.format(description.description(), collectionName))
                    .metadata(Map.of(METADATA_NAME_KEY, collectionName));
        }
        activityLogService.record(eventBuilder.build());
    }

    /**
     * Create one collection in one workspace per call. Only one creation per
     * user may run at a time.
     *
     * @param collectionRequest Collection request
     * @param username          Username
     * @param workspaceId       Workspace identified
     * @param workspaceUserId   Workspace's user identified
     * @return Collection
     */
    @Transactional
    public Collection createRagCollection(CollectionRequest collectionRequest, String username, Integer workspaceId, Integer workspaceUserId) {
        // computeIfAbsent is atomic on the concurrent map, so two simultaneous calls for the same
        // username always get the same lock instance.
        Lock userLock = userLocks.computeIfAbsent(username, k -> new ReentrantLock());

        // tryLock does not wait: while one creation holds the user's lock, a second call fails at
        // once with the lock exception instead of queuing.
        if (userLock.tryLock()) {
            try {
                Collection collection = handleCreateOfCollection(
                        new CollectionActor(workspaceUserId, workspaceId, username),
                        collectionRequest);
                // The CREATE event is recorded only after the collection and its documents have
                // been stored, using the requested name.
                recordCollectionEvent(username, workspaceId, collection.getId(),
                        ActionType.CREATE, ActivityEventDescription.CONFIG_COLLECTIONS_CREATE,
                        collectionRequest.getName());
                return collection;
            } finally {
                // Released in finally, so a failed creation does not leave the username locked for
                // later calls.
                userLock.unlock();
            }
        } else {
            throw new DocumentQueueLockException(COLLECTION_IN_PROGRESS_LOCK);
        }
    }


    /**
     * Inserts one new collection in one workspace and everything hanging off
     * it: the editors (sharing is validated before anything is stored), the
     * category links and the uploading documents.
     */
    private Collection handleCreateOfCollection(final CollectionActor actor,
                                                final CollectionRequest collectionRequest) {
        // Visibility is worked out before validation because the validation needs it to judge the
        // requested sharing.
        CollectionVisibility visibility = collectionSharingService.visibilityOnCreate(collectionRequest);
        // Validation runs against an in-memory collection before any insert, so a rejected sharing
        // request throws before anything is stored.
        collectionSharingService.validate(unsavedCollection(actor.workspaceUserId(), visibility),
                collectionRequest, actor);

        // The collection row is inserted first because the editors, category links and document
        // links all need its generated id.
        Collection newCollection = collectionRepository.insertNewInProgressCollection(
                collectionRequest.getName(), actor.workspaceUserId(), visibility);

        // saveEditors returns the ids of editors newly added, which are the only ones notified at
        // the end.
        Set<Integer> addedEditorIds = collectionSharingService.saveEditors(newCollection, collectionRequest, actor);

        // Category links are written only for a non-null, non-empty list; with none, the
        // collection starts without categories.
        if (collectionRequest.getCollectionCategories() != null
                && !collectionRequest.getCollectionCategories().isEmpty()) {
            collectionCategoriesService.persistCollectionCategoryLinks(
                    collectionRequest.getCollectionCategories(), newCollection.getId());
        }

        List<RagDocument> ragDocuments = new ArrayList<>();
        for (FileUploadDTO fileUpload : collectionRequest.getFiles()) {
            // For each file, the document row comes first because the collection link and the
            // UPLOADING status both refer to its id.
            RagDocument ragDocument = ragDocumentRepository.insertNewDocument(fileUpload);
            collectionDocumentsRepository.insertNewCollectionDocument(newCollection.getId(), ragDocument.getId());
            ragDocuments.add(ragDocument);
            ragDocumentStatusRepository.createStatusForDocument(ragDocument, RagDocumentStatusEnum.UPLOADING);
        }
        newCollection.setDocuments(ragDocuments);
        // Editors are notified only once every row has been inserted, so a failure earlier on
        // sends no notification.
        collectionEditorAddedNotifier.notifyEditorsAdded(actor.workspaceId(),
                newCollection.getId(), collectionRequest.getName(), addedEditorIds, actor.workspaceUserId());

        return newCollection;
    }

    /**
     * A not-yet-stored collection as the sharing validation needs to see it:
     * an uploading collection carries no editors, documents or content.
     */
    private static Collection unsavedCollection(final int ownerWorkspaceUserId,
                                                final CollectionVisibility visibility) {
        // Only owner and visibility are set, which is all the sharing validation is given for a
        // collection that is not stored yet.
        Collection collection = new Collection();
        collection.setWorkspaceUserId(ownerWorkspaceUserId);
        collection.setVisibility(visibility);
        return collection;
    }

    /**
     * Keeps the requested files that are local and whose matching stored document is still
     * UPLOADING or REPLACING, i.e. the ones whose bytes still need sending. A file matches a
     * document by equal title and equal source name; if no status's document matches, orElseThrow
     * raises NoSuchElementException. E.g. a local "a.pdf" whose latest status is UPLOADING is
     * kept, while a SharePoint file or a COMPLETED one is dropped.
     */
    public List<FileUploadDTO> determineFilesToBeUploadedFromLocal(List<FileUploadDTO> files, Collection collection) {
        // Latest status of each document, so an older UPLOADING entry does not count once a later
        // status exists.
        List<RagDocumentStatus> documentQueueStatuses = ragDocumentStatusRepository.getLatestStatusOfAllDocumentsFromCollection(collection.getDocuments());
        return files.stream()
                .filter(entry -> {
                    RagDocumentStatus ragDocumentStatus = documentQueueStatuses.stream()
                            .filter(documentStatus -> {
                                RagDocument ragDocument = fetchRagDocument(documentStatus.getRagDocumentId(), collection.getDocuments());
                                // Two different enum types are compared by constant name, so
                                // RagDocumentSource and FileSourceEnum must use matching names.
                                return ragDocument.getTitle().equals(entry.getFileName()) && ragDocument.getSource().name().equals(entry.getFileSourceEnum().name());
                            })
                            .findFirst()
                            .orElseThrow();
                    RagDocumentStatusEnum status = ragDocumentStatus.getStatus();
                    boolean isLocal = entry.getFileSourceEnum().equals(FileSourceEnum.LOCAL);
                    boolean isUploadingOrReplacing = status.equals(RagDocumentStatusEnum.UPLOADING) || status.equals(RagDocumentStatusEnum.REPLACING);
                    return isUploadingOrReplacing && isLocal;
                })
                .toList();
    }


    /**
     * Picks the documents that need re-indexing: any document whose hash the RAG API does not
     * report as indexed, plus indexed SharePoint documents whose remote hash has changed. All
     * hashes go to the API in one call; SharePoint documents are then checked one by one with the
     * request's tokens.
     */
    public List<RagDocument> determineDocumentsToBeReindexed(Collection collection, RequestContext requestContext) throws RagApiGetEndpointException, RagApiGetKeyException, IOException {
        List<String> documentIds = collection.getDocuments().stream()
                .map(RagDocument::getHash)
                .toList();
        List<String> indexedDocumentIds = ragApiService.indexedDocuments(documentIds);

        return collection.getDocuments().stream()
                .filter(doc -> {
                    // String.valueOf keeps the comparison against the API's string list even when
                    // the hash is null, which then becomes the text "null".
                    String hashStr = String.valueOf(doc.getHash());
                    boolean isIndexed = indexedDocumentIds.contains(hashStr);

                    if (!isIndexed) {
                        return true;
                    }

                    // Only SharePoint documents can change upstream; for each one the hash check
                    // may also rotate the tokens held in the request context.
                    if (doc.getSource() == RagDocumentSource.SHAREPOINT) {
                        return switch (checkSharepointHash(doc, requestContext).result()) {
                            case MATCH -> false;
                            case MISMATCH -> true;
                            // SharePoint says the document no longer exists — don't
                            // re-index it.
                            case NOT_FOUND -> false;
                            // We can't verify the document (token gone,
                            // unreachable, ...), so leave it.
                            case CHECK_FAILED -> false;
                            // Indexed but no longer accessible to the current user:
                            // leave the indexed version.
                            case FORBIDDEN -> false;
                        };
                    }

                    // Indexed documents from any other source are never re-indexed here.
                    return false;
                })
                .toList();
    }

    /**
     * Checks whether the document has been modified in SharePoint. The file is
     * reached through the site of its stored source, using the current
     * caller's SharePoint tokens; tokens rotated by a refresh are persisted
     * and put into the request context for the following requests.
     */
    public SharepointHashCheck checkSharepointHash(RagDocument ragDocument, RequestContext requestContext) {
        // The site is rebuilt from the document's stored host and site path, with an empty middle
        // argument.
        Site site = new Site(ragDocument.getSharepointSitePath(), "", ragDocument.getSharepointHost());
        // A null token pair in the context raises a NullPointerException inside the try below,
        // which the generic catch turns into CHECK_FAILED.
        AccessTokenResponse tokensUsed = requestContext.getAccessTokenResponse();
        try {
            HashResponse response = connectorService.getHash(
                    ragDocument.getSharepointFilePathFromSite(),
                    site,
                    tokensUsed.getAccessToken(),
                    tokensUsed.getRefreshToken());
            // Rotated tokens are kept before the hashes are compared, so the new pair is saved
            // whether the result is a match or a mismatch.
            keepRotatedAddinTokens(requestContext, tokensUsed, response);
            String remoteHash = response.getHash();
            // Objects.equals is null-safe: a null remote hash matches a null stored hash and
            // mismatches any stored value.
            return Objects.equals(remoteHash, ragDocument.getHash())
                    ? SharepointHashCheck.match(remoteHash)
                    : SharepointHashCheck.mismatch(remoteHash);
        } catch (ApiRequestException e) {
            // HTTP statuses map to results: 404 NOT_FOUND, 403 FORBIDDEN, and every other status,
            // 401 included, CHECK_FAILED; none of them throw to the caller.
            int status = e.getResponseCode();
            if (status == SHAREPOINT_NOT_FOUND) {
                log.info("SharePoint document id={} no longer exists (HTTP 404)", ragDocument.getId());
                return SharepointHashCheck.notFound();
            }
            if (status == 403) {
                log.info("SharePoint document id={} access denied for current user (HTTP 403)", ragDocument.getId());
                return SharepointHashCheck.forbidden();
            }
            // A 401 means the user's token was rejected and a new sign-in is needed; it is logged
            // apart from other failures but returns the same CHECK_FAILED.
            if (status == 401) {
                log.warn("SharePoint rejected the token for document id={} title='{}' (HTTP 401): sign-in required",
                        ragDocument.getId(), ragDocument.getTitle());
            } else {
                log.warn("SharePoint hash check failed for document id={} title='{}' (status={}): {}",
                        ragDocument.getId(), ragDocument.getTitle(), status, e.getMessage());
            }
            return SharepointHashCheck.checkFailed();
        } catch (Exception e) {
            log.warn("SharePoint hash check failed for document id={} title='{}': {}",
                    ragDocument.getId(), ragDocument.getTitle(), e.getMessage());
            return SharepointHashCheck.checkFailed();
        }
    }

    /**
     * When the stored tokens were rotated by the refresh, keep the new pair —
     * the one just used for the hash — for the next requests: the store (best
     * effort, a failure here must not abort a collection save) and the
     * request context those requests read.
     */
    private void keepRotatedAddinTokens(RequestContext requestContext, AccessTokenResponse tokensUsed, AccessTokenResponse response) {
        // Nothing is kept when the request carries no add-in token id or the response lacks either
        // token, since only a complete pair can replace the stored one.
        if (requestContext.getAddinSharepointTokenId() == null
                || response.getAccessToken() == null
                || response.getRefreshToken() == null) {
            return;
        }
        // The store decides whether the pair actually changed; a store failure is only logged so
        // that the collection save continues.
        try {
            addinSharepointTokenStore.saveIfRotated(requestContext.getAddinSharepointTokenId(),
                    tokensUsed, response);
        } catch (RuntimeException e) {
            log.warn("Could not persist refreshed add-in SharePoint tokens for user {}: {}",
                    requestContext.getUsername(), e.getMessage());
        }
        // The context gets a new token object built from the response even when persisting failed,
        // so later hash checks and downloads in this request use the refreshed pair.
        requestContext.setAccessTokenResponse(new AccessTokenResponse(
                response.getAccessToken(), response.getRefreshToken(), response.getExpiresIn()));
    }

    /**
     * Linear search of the given documents by id; an id that is not in the list throws
     * NoSuchElementException.
     */
    private RagDocument fetchRagDocument(long documentQueueId, List<RagDocument> collection) {
        return collection.stream().filter(entry -> entry.getId() == documentQueueId).findFirst().orElseThrow();
    }

    /**
     * True only when no document has a status other than COMPLETED; a collection with no documents
     * therefore counts as completed.
     */
    public boolean isCompleted(Collection newDocuments) {
        return newDocuments.getDocuments().stream()
                .filter(d -> !d.getStatus().equals(RagDocumentStatusEnum.COMPLETED))
                .findAny()
                .isEmpty();
    }

    /**
     * Times out uploads: each document still UPLOADING gets a FAILED status with a timeout
     * message, the user is told, and the document row is deleted. Documents in any other status
     * are left alone.
     */
    @Transactional
    public void failDocumentsWhereStatusIsUploading(List<RagDocument> collection, String username) {
        log.info("Failing documents where status is UPLOADING");
        collection.stream()
                .filter(entry -> RagDocumentStatusEnum.UPLOADING.equals(entry.getStatus()))
                .forEach(entry -> {
                    RagDocumentStatus failedRagDocumentStatus = RagDocumentStatus.builder()
                            .ragDocumentId(entry.getId())
                            .status(RagDocumentStatusEnum.FAILED)
                            .statusDate(OffsetDateTime.now())
                            .errorMessage("Upload time out")
                            .build();
                    // The FAILED status is saved and the notification built before the delete,
                    // while the document's id, hash and title are still available.
                    ragDocumentStatusRepository.saveDocumentQueueStatus(failedRagDocumentStatus);
                    // The int id is widened to long because the notification's file record takes a
                    // long id.
                    notificationService.notifyDocumentFailed(username, new IndexFile(((long) entry.getId()), entry.getHash(), entry.getTitle(), "Upload time out"));
                    ragDocumentRepository.deleteDocument(entry.getId());
                });
    }

    /**
     * Deletes Collection and all the documents associated to it .
     *
     * @param collectionId Collection ID
     * @param workspaceId Workspace of the requesting user
     * @param workspaceUserId Workspace user ID, of the requesting user
     * @return true if successful otherwise false
     */
    @Transactional
    public boolean deleteCollection(int collectionId, int workspaceId, int workspaceUserId, String username) {
        // Deletes only after edit access is confirmed; the name for the activity event is read
        // before the row is gone.
        log.info("Deleting collection {} and its documents for user {}", collectionId, username);
        // Throws when the caller is not an editor or the collection is locked, so nothing is
        // deleted in those cases; the returned title is kept for the event.
        String collectionTitle = editAccess
                .requireUnlockedEditor(collectionId, new CollectionActor(workspaceUserId, workspaceId, username))
                .getTitle();

        // Documents are removed before the collection row they belong to.
        ragDocumentRepository.deleteDocumentsForCollection(collectionId);

        boolean deleted = collectionRepository.deleteCollection(collectionId);
        // The DELETE event is recorded only when the repository reports that a row was removed;
        // otherwise false is returned with no event.
        if (deleted) {
            recordCollectionEvent(username, workspaceId, collectionId,
                    ActionType.DELETE, ActivityEventDescription.CONFIG_COLLECTIONS_DELETE,
                    collectionTitle);
        }
        return deleted;
    }

    /**
     * Links the upload record to its document by setting the rag id on the passed object and
     * saving the whole record.
     */
    public void updateFileUploadLinkWithRagDocument(FileUpload fileUpload, int ragDocumentId) {
        fileUpload.setRagId(ragDocumentId);
        fileUploadRepository.update(fileUpload);
    }

    /**
     * Reads the whole assembled file into memory and stores it as the document's content; a read
     * failure is rethrown unchecked, with the cause attached.
     */
    public void updateRagDocumentContentWithFile(File assembledFile, int ragDocumentId) {
        try {
            byte[] fileBytes = Files.readAllBytes(assembledFile.toPath());
            ragDocumentRepository.setDocumentFileContent(fileBytes, ragDocumentId);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read file bytes", e);
        }
    }
    /**
     * Adds new documents to an existing collection
     *
     * @param collection Collection to add document to
     * @param fileUpload List of new documents
     * @return List of new documents added
     */
    @Transactional
    public List<RagDocument> addNewDocumentsToCollection(Collection collection, List<FileUploadDTO> fileUpload) {
        List<RagDocument> newDocuments = new ArrayList<>();
        for (FileUploadDTO entry : fileUpload) {
            RagDocument ragDocument = ragDocumentRepository.insertNewDocument(entry);
            collectionDocumentsRepository.insertNewCollectionDocument(collection.getId(), ragDocument.getId());
            ragDocumentStatusRepository.createStatusForDocument(ragDocument, RagDocumentStatusEnum.UPLOADING);
            collection.getDocuments().add(ragDocument);
            newDocuments.add(ragDocument);
        }
        return newDocuments;
    }

    @Transactional
    public Collection prepareCollectionForReindexing(CollectionRequest request, RequestContext requestContext) throws SQLException {
        CollectionActor actor = CollectionActor.of(requestContext);
        // Only an editor of an unlocked collection may change it in place.
        Collection collection = editAccess.requireUnlockedEditor(request.getId(), actor);

        // The name must be unique among the owner's collections, not the editor's, and the
        // collection's own id is excluded so keeping the current name passes.
        validateCollectionName(request.getName(), collection.getWorkspaceUserId(), request.getId());
        collectionSharingService.validate(collection, request, actor);

        // The new visibility is derived from the stored collection and the request, and is written
        // together with the name and the acting user as last updater.
        CollectionVisibility visibility = collectionSharingService.visibilityAfter(collection, request);
        collectionRepository.updateDetails(request.getId(), request.getName(), visibility,
                actor.workspaceUserId());
        // Only editors newly added by this request are notified.
        Set<Integer> addedEditorIds = collectionSharingService.saveEditors(collection, request, actor);
        collectionEditorAddedNotifier.notifyEditorsAdded(actor.workspaceId(),
                collection.getId(), request.getName(), addedEditorIds, actor.workspaceUserId());

        // A null category list leaves the links untouched, while an empty list is passed on to the
        // update.
        if (request.getCollectionCategories() != null) {
            collectionCategoriesService.updateCollectionCategoryLinks(
                    request.getCollectionCategories(), request.getId());
        }

        // The in-memory copy is brought in line with what was just written, so populate resolves
        // the new last editor and the returned data matches the database.
        collection.setTitle(request.getName());
        collection.setVisibility(visibility);
        collection.setLastUpdatedBy(actor.workspaceUserId());
        // Populate also reloads documents from the repository, replacing the in-memory list before
        // the deletion step below works on it.
        populateCollections(List.of(collection), actor.workspaceUserId(), actor.username());
        // Populate set the username to the owner's; it is overwritten here with the requesting
        // user's name.
        collection.setUsername(requestContext.getUsername());

        // Documents not referenced by the request are deleted from the database and removed from
        // the returned list.
        determineAndDeleteDocumentsFromCollection(request, collection);
        recordCollectionEvent(requestContext.getUsername(), requestContext.getWorkspaceId(), request.getId(),
                ActionType.UPDATE, ActivityEventDescription.CONFIG_COLLECTIONS_UPDATE,
                request.getName());
        return collection;
    }

    /**
     * Validates the Collection name where it is required   not null, not blank, valid characters, no duplicates
     * E.g. update collections
     *
     * @param collectionName      New or updated Collection name
     * @param ownerWorkspaceUserId the collection's owner, whose collections the
     *                            name must be unique within
     * @param collectionId        Provide collection id for existing Collection update else null for new collection
     */
    public void validateCollectionName(String collectionName, int ownerWorkspaceUserId, Integer collectionId) {
        // Checks run in order: collections enabled, name present and not blank, allowed
        // characters, then uniqueness. The first failure throws, and a disabled feature throws
        // IllegalArgumentException rather than a CollectionException.
        if (!ragEnabled()) {
            throw new IllegalArgumentException(COLLECTIONS_ARE_DISABLED);
        } else if (collectionName == null || collectionName.trim().isEmpty()) {
            throw new CollectionException(CollectionErrorCode.INVALID_NAME,
                    COLLECTION_NAME_CANNOT_BE_NULL_OR_EMPTY);
        } else if (!InputValidation.isValidName(collectionName)) {
            throw new CollectionException(CollectionErrorCode.INVALID_NAME,
                    COLLECTION_NAME_CONTAINS_INVALID_CHARACTERS);
        } else if (collectionId != null
                && collectionRepository.collectionNameExistsForUserExcludingCollection(
                collectionName, ownerWorkspaceUserId, collectionId)) {
            throw new CollectionException(CollectionErrorCode.NAME_IN_USE);
        } else if (collectionId == null
                && collectionRepository.collectionNameExistsForUser(collectionName, ownerWorkspaceUserId)) {
            throw new CollectionException(CollectionErrorCode.NAME_IN_USE);
        }
    }

    /**
     * @return whether collections are enabled: once the admin has saved the
     *         collections settings form, its {@code enabled} is the single
     *         deciding answer; before that, the legacy system settings flag
     *         is consulted.
     */
    private boolean ragEnabled() {
        // Same decision as collectionsEnabled, but the legacy settings are only fetched when the
        // settings form does not apply.
        if (collectionsSettingsService.appliesHere()) {
            return collectionsSettingsService.isEffectivelyEnabled();
        }
        SystemAiSettingsResolvedDto settings = systemAiSettingsService.getSystemAiSettings();
        return settings != null && settings.isRagEnabled();
    }

    /**
     * Deletes every document of the collection that the request does not
     * reference by its rag document id. If the request or its file list is
     * null, all documents are deleted from the collection.
     *
     * @param request    Collection details
     * @param collection Collection from database
     */
    private void determineAndDeleteDocumentsFromCollection(CollectionRequest request, Collection collection) {
        // Ids the request still references; null entries and files without a rag document id, e.g.
        // new uploads, are left out. E.g. files with ids 4 and null give {4}, so every stored
        // document except 4 is deleted. A null request or file list gives an empty set, so every
        // document is deleted.
        Set<Integer> requestIds = request != null && request.getFiles() != null
                ? request.getFiles().stream()
                .filter(f -> f != null && f.getRagDocumentId() != null)
                .map(FileUploadDTO::getRagDocumentId)
                .collect(Collectors.toSet())
                : Set.of();

        // removeIf deletes each dropped document from the database while taking it off the list;
        // null entries are kept.
        collection.getDocuments().removeIf(doc -> {
            if (doc != null && !requestIds.contains(doc.getId())) {
                ragDocumentRepository.deleteDocument(doc.getId());
                return true;
            }
            return false;
        });
    }

    /**
     * Maps {@link FileUpload}s to local {@link RagDocument}s by file name so the
     * DTOs returned to the client can expose the upload id. {@link FileUpload}s
     * of a name are taken in the order given.
     */
    public void assignFileUploadIdsToCollection(Collection collection, List<FileUpload> fileUploads) {
        // Upload ids grouped by file name, each name's ids kept in input order.
        Map<String, List<Long>> fileNameToUploadIdMap = fileUploads.stream()
                .collect(Collectors.groupingBy(FileUpload::getFileName,Collectors.mapping(FileUpload::getId, Collectors.toList())));

        collection.getDocuments().stream()
                .filter(doc -> doc.getSource() == RagDocumentSource.LOCAL)
                .forEach(ragDocument -> {
                    // Each matching local document takes the first remaining id for its title,
                    // which is then removed. E.g. uploads 5 and 9 both named "a.pdf" give the
                    // first "a.pdf" document 5 and the second 9; a third gets no id.
                    List<Long> fileUploadIds = fileNameToUploadIdMap.get(ragDocument.getTitle());
                    if (fileUploadIds != null && !fileUploadIds.isEmpty()) {
                        ragDocument.setFileUploadId(fileUploadIds.get(0));
                        fileUploadIds.remove(0);
                    }
                });
    }

    /**
     * Streams a document to the HTTP response: it checks the caller can see it, fetches the bytes
     * from the database or SharePoint, writes them to a temporary file and streams that file with
     * the document's title.
     */
    public void downloadDocument(final int ragDocumentId, final RequestContext requestContext, HttpServletRequest request, HttpServletResponse response) throws IOException {
        RagDocument document = ragDocumentRepository.getDocumentById(ragDocumentId)
                .orElseThrow(() -> new IllegalArgumentException("Document not found with id: " + ragDocumentId));

        // Download only from collections this user can see, rather than from
        // any document by id.
        boolean accessible = ragDocumentRepository.isDocumentAccessibleByWorkspaceUser(
                ragDocumentId, collectionViewers.of(requestContext.getWorkspaceUserId(), requestContext.getWorkspaceId()));
        if (!accessible) {
            // Same message as the not-found case: the endpoint must not reveal
            // whether the id exists outside the caller's view.
            throw new IllegalArgumentException("Document not found with id: " + ragDocumentId);
        }

        byte[] content = getDocumentContent(document, requestContext);

        // Each download gets its own temporary directory, so concurrent downloads of the same id
        // do not share a file path.
        Path tmpDir = Files.createTempDirectory("rag-download-");
        Path tmpFilePath = tmpDir.resolve("RagDocument-" + ragDocumentId);
        try {
            Files.write(tmpFilePath, content);
            TermListManager manager = new TermListManager(request);
            manager.streamDocument(document.getTitle(), tmpFilePath.toFile(), true, request, response);
        } finally {
            // The file is removed before the directory because a directory must be empty to be
            // deleted; both run even when streaming fails.
            Files.deleteIfExists(tmpFilePath);
            Files.deleteIfExists(tmpDir);
        }
    }

    /**
     * Local documents come from stored content, which must be present; SharePoint documents are
     * fetched live; any other source is rejected.
     */
    private byte[] getDocumentContent(final RagDocument document, final RequestContext requestContext) {
        if (document.getSource() == RagDocumentSource.LOCAL) {
            byte[] content = ragDocumentRepository.getDocumentFileContent(document.getId());
            if (content == null) {
                throw new IllegalArgumentException("Document content not found for id: " + document.getId());
            }
            return content;
        } else if (document.getSource() == RagDocumentSource.SHAREPOINT) {
            return getSharepointDocumentContent(document, requestContext);
        } else {
            throw new IllegalArgumentException("Document download is not supported for source: " + document.getSource());
        }
    }

    /**
     * Fetches live SharePoint bytes with the caller's tokens. Without an access token,
     * SharepointAuthenticationRequiredException is thrown and no request is made.
     */
    private byte[] getSharepointDocumentContent(final RagDocument document, final RequestContext requestContext) {
        AccessTokenResponse tokens = requestContext.getAccessTokenResponse();
        if (tokens != null && tokens.getAccessToken() != null) {
            // The download location is resolved for the workspace from the document's stored host,
            // site path and file path, not used as stored.
            SharepointContentAccessService.DownloadTarget target = contentAccessService
                    .downloadTarget(requestContext.getWorkspaceId(), document.getSharepointHost(),
                            document.getSharepointSitePath(), document.getSharepointFilePathFromSite());
            try {
                DocumentResponse documentResponse;
                // Both tokens are passed, as in the hash check, but any rotated tokens from this
                // call are not kept.
                documentResponse = connectorService.getDocument(target.filePath(), target.site(), tokens.getAccessToken(), tokens.getRefreshToken());
                return documentResponse.getDocumentBytes();
            } catch (ApiRequestException e) {
                log.error("Failed to download SharePoint document {}", document.getTitle(), e);
                throw sharepointDownloadFailure(e);
            }
        } else {
            throw new SharepointAuthenticationRequiredException("SharePoint authentication required to download this document");
        }
    }

    /**
     * Maps a failed SharePoint download to an exception: a deleted document
     * as an {@link IllegalArgumentException}, anything else as a
     * {@link SharepointPolicyException} carrying the code for the upstream
     * status.
     */
    private static RuntimeException sharepointDownloadFailure(final ApiRequestException e) {
        // A 404 becomes IllegalArgumentException like the other not-found cases in download; any
        // other status becomes a SharepointPolicyException with the code SharepointUpstreamErrors
        // maps it to, the original exception kept as cause.
        if (e.getResponseCode() == SHAREPOINT_NOT_FOUND) {
            return new IllegalArgumentException("Document not found in SharePoint: " + e.getMessage());
        }
        return new SharepointPolicyException(SharepointUpstreamErrors.codeFor(e.getResponseCode()), null, e);
    }
}
