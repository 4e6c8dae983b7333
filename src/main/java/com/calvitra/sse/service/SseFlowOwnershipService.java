/*
 * Sorts a flow id into a producer family by its prefix and a trailing canonical UUID, then records
 * and checks flow ownership through the repository. The claim methods first validate the family,
 * then record an owner and reject any caller who is not that owner. mayJoin answers a subscribe
 * request and may claim an unowned flow as a side effect, while isProducerFor only reads. For an
 * unowned flow, an owner named by queued work, or for collection flows the creator recovered from
 * the id, is recorded ahead of the caller.
 */
package com.calvitra.sse.service;

import com.calvitra.sse.exception.SseFlowNotOwnedException;
import com.calvitra.sse.repository.SseFlowOwner;
import com.calvitra.sse.repository.SseFlowOwnerRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Derives from its prefix which producer family a flow id belongs to, and
 * records and checks who owns each flow.
 *
 * <p>A flow id is only accepted when it matches a recognized family and is not
 * already owned by another user or workspace.
 */
@Service
@RequiredArgsConstructor
public class SseFlowOwnershipService {

    /** The producer families a flow id prefix can identify. */
    public enum Family {
        /**
         * Declaration order is the order familyOf tries families; EDITOR comes last, and its empty
         * prefix matches only an id that is wholly a canonical UUID.
         */
        DOCUMENT_UPLOAD("doc-upload-"),
        COLLECTION_UPLOAD("collection-upload-"),
        COLLECTION_REINDEX("collection-reindex-"),
        SAM_GOV("sam-gov-"),
        /** A bare UUID with no prefix. */
        EDITOR("");

        private final String prefix;

        Family(String prefix) {
            this.prefix = prefix;
        }

        boolean matches(String sseFlowId) {
            return this == EDITOR
                    ? isBareUuid(sseFlowId)
                    : hasRandomSuffix(sseFlowId, prefix);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(SseFlowOwnershipService.class);

    /** Families whose owner can be recovered from the collection creator. */
    public static final List<Family> COLLECTION_FAMILIES =
            List.of(Family.COLLECTION_UPLOAD, Family.COLLECTION_REINDEX);

    /** Every family minted by a queue producer. */
    public static final List<Family> QUEUE_PRODUCER_FAMILIES = List.of(
            Family.DOCUMENT_UPLOAD,
            Family.COLLECTION_UPLOAD,
            Family.COLLECTION_REINDEX,
            Family.EDITOR);

    /**
     * A 36-character UUID plus the dash before it, cut from the end of an id to find where the
     * embedded username stops.
     */
    private static final int UUID_WITH_SEPARATOR_LENGTH = 37;

    private final SseFlowOwnerRepository flowOwnerRepository;

    /**
     * Null or blank ids have no family; otherwise the first matching family wins. For example,
     * "sam-gov-" followed by a UUID gives SAM_GOV, a bare UUID gives EDITOR, and an unknown prefix
     * gives empty.
     */
    private static Optional<Family> familyOf(String sseFlowId) {
        if (sseFlowId == null || sseFlowId.isBlank()) {
            return Optional.empty();
        }
        return Arrays.stream(Family.values()).filter(f -> f.matches(sseFlowId)).findFirst();
    }

    /**
     * A {@code prefix} followed by a remainder whose last 36 characters are a
     * bare UUID; anything may come between the prefix and the UUID.
     */
    private static boolean hasRandomSuffix(String sseFlowId, String prefix) {
        if (!sseFlowId.startsWith(prefix)) {
            return false;
        }
        String remainder = sseFlowId.substring(prefix.length());
        if (remainder.length() < 36) {
            return false;
        }
        // Example: for "doc-upload-x-" plus a UUID, the remainder is "x-" plus the UUID, and only
        // its last 36 characters are parsed.
        String uuidCandidate = remainder.substring(remainder.length() - 36);
        return isBareUuid(uuidCandidate);
    }

    private static boolean isBareUuid(String candidate) {
        try {
            // UUID.fromString also accepts shortened group forms, so the round trip keeps only
            // canonical 8-4-4-4-12 text in either letter case; a parse failure means not a UUID.
            return UUID.fromString(candidate).toString().equalsIgnoreCase(candidate);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Claims a flow id this application minted for {@code username}; refuses
     * ids of no recognized family and anonymous callers.
     */
    public void claimMinted(String sseFlowId, String username, Integer workspaceId) {
        familyOf(sseFlowId)
                .orElseThrow(() -> new SseFlowNotOwnedException(
                        "Not a flow this application mints: " + sseFlowId
                ));
        record(sseFlowId, username, workspaceId);
    }

    /**
     * Claims a flow id the caller supplied for {@code username}, only if its
     * family is one of those the calling endpoint accepts.
     */
    public void claimSupplied(String sseFlowId, List<Family> accepted, String username, Integer workspaceId) {
        familyOf(sseFlowId)
                .filter(accepted::contains)
                .orElseThrow(() -> new SseFlowNotOwnedException(
                        "Not a flow this endpoint accepts: " + sseFlowId
                ));
        record(sseFlowId, username, workspaceId);
    }

    private void record(String sseFlowId, String username, Integer workspaceId) {
        // Checked before claiming, so no flow is ever recorded for a null user.
        if (username == null) {
            throw new SseFlowNotOwnedException("Anonymous callers own no flows");
        }
        SseFlowOwner owner = claimUnlessQueuedWorkNamesTheOwner(sseFlowId, username, workspaceId);
        // The claim may hand back an owner other than the caller, such as one named by queued work
        // or recorded earlier; that owner decides, not the caller.
        if (!username.equals(owner.username())) {
            throw new SseFlowNotOwnedException("Flow already belongs to another user: " + sseFlowId);
        }
        // A recorded null workspace admits any caller workspace; otherwise the caller's must be
        // equal, so a null caller workspace is refused.
        if (owner.workspaceId() != null && !owner.workspaceId().equals(workspaceId)) {
            throw new SseFlowNotOwnedException("Flow belongs to another workspace: " + sseFlowId);
        }
    }

    /**
     * Whether the caller may subscribe to this flow: the owner (within the
     * owner's workspace, if one is recorded), or for SAM.gov flows anyone in
     * the flow's workspace.
     */
    public boolean mayJoin(String sseFlowId, String username, Integer workspaceId) {
        // Unlike isProducerFor, this may write: an unowned non-SAM.gov flow is claimed for the
        // caller when no queued work names an owner.
        Optional<Family> family = familyOf(sseFlowId);
        if (family.isEmpty() || username == null) {
            return false;
        }
        // SAM.gov flows are shared with the whole workspace
        if (family.get() == Family.SAM_GOV) {
            return sharesWorkspace(sseFlowId, workspaceId);
        }
        SseFlowOwner owner = claimUnlessQueuedWorkNamesTheOwner(sseFlowId, username, workspaceId);
        return username.equals(owner.username())
                && (owner.workspaceId() == null || owner.workspaceId().equals(workspaceId));
    }

    /**
     * {@code true} when {@code username} is the recorded owner of a flow of
     * one of the {@code accepted} families, within the owner's workspace if
     * one is recorded. Never claims an unowned flow.
     */
    public boolean isProducerFor(String sseFlowId, List<Family> accepted, String username, Integer workspaceId) {
        // Reads only the recorded owner, so an unowned flow yields false.
        if (familyOf(sseFlowId).filter(accepted::contains).isEmpty() || username == null) {
            return false;
        }
        return flowOwnerRepository.find(sseFlowId)
                .filter(owner -> username.equals(owner.username()))
                .filter(owner -> owner.workspaceId() == null || owner.workspaceId().equals(workspaceId))
                .isPresent();
    }

    /**
     * Whether the flow's recorded owner, or the owner recovered from queued
     * work, is in the caller's workspace.
     */
    private boolean sharesWorkspace(String sseFlowId, Integer workspaceId) {
        if (workspaceId == null) {
            return false;
        }
        // May record the queued-work owner as a side effect; an owner with a null workspace maps
        // to empty and never matches.
        return flowOwnerRepository.find(sseFlowId)
                .or(() -> adoptQueuedWorkOwner(sseFlowId))
                .map(SseFlowOwner::workspaceId)
                .filter(workspaceId::equals)
                .isPresent();
    }

    /**
     * For an unowned flow, records the owner named by queued work if there is
     * one; otherwise claims the flow for the caller, or returns its existing
     * owner.
     */
    private SseFlowOwner claimUnlessQueuedWorkNamesTheOwner(String sseFlowId, String username, Integer workspaceId) {
        // Queued work is looked up only for an unowned flow; when it names nobody, the caller is
        // offered as owner through claimOrGetOwner, whose answer is what callers compare against.
        if (flowOwnerRepository.find(sseFlowId).isEmpty()) {
            Optional<SseFlowOwner> queued = adoptQueuedWorkOwner(sseFlowId);
            if (queued.isPresent()) {
                return queued.get();
            }
        }
        return flowOwnerRepository.claimOrGetOwner(sseFlowId, username, workspaceId);
    }

    /**
     * Looks up the flow's owner from queued work, falling back to the
     * collection creator, and records it as the flow's owner.
     */
    private Optional<SseFlowOwner> adoptQueuedWorkOwner(String sseFlowId) {
        // Queued work is tried first and the collection creator second; whichever is found goes
        // through claimOrGetOwner, and its return value, not the looked-up owner, is what comes
        // back.
        return flowOwnerRepository.findQueuedWorkOwner(sseFlowId)
                .or(() -> collectionWorkOwner(sseFlowId))
                .map(owner -> flowOwnerRepository.claimOrGetOwner(sseFlowId, owner.username(), owner.workspaceId()));
    }

    /**
     * For collection flows, the owner is the username embedded in the flow id,
     * with the workspace of the collection that user created.
     */
    private Optional<SseFlowOwner> collectionWorkOwner(String sseFlowId) {
        // Pairs the username embedded in the id with the workspace of the collection found for
        // that id and user; other families, a blank name or no collection give empty.
        return familyOf(sseFlowId)
                .filter(COLLECTION_FAMILIES::contains)
                .map(family -> mintedUsername(sseFlowId, family))
                .filter(username -> !username.isBlank())
                .flatMap(username -> flowOwnerRepository.findCollectionCreatorWorkspace(sseFlowId, username)
                        .map(workspaceId -> new SseFlowOwner(username, workspaceId)));
    }

    /**
     * The text between the family prefix and the trailing {@code -<uuid>},
     * or an empty string when there is none.
     */
    private static String mintedUsername(String sseFlowId, Family family) {
        // Example: "collection-upload-u1-" plus a UUID is 57 characters, so nameEnd is 20 and the
        // name is "u1"; with no name the id is 54 characters, nameEnd 17 is not past the prefix,
        // and the result is empty.
        int nameEnd = sseFlowId.length() - UUID_WITH_SEPARATOR_LENGTH;
        return nameEnd > family.prefix.length()
                ? sseFlowId.substring(family.prefix.length(), nameEnd)
                : "";
    }

}
