/*
 * Tells the users connected to a new proposal that it was started, after the creating transaction
 * commits; the user who started it is not notified.
 */
package com.calvitra.notification.proposalstarted;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.fanout.ConnectedEntityNotification;
import com.calvitra.notification.fanout.ConnectedEntityNotifier;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.targetref.TargetRef;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProposalStartedNotifier {

    private final ConnectedEntityNotifier connectedEntityNotifier;

    /**
     * Raises nothing itself: it hands one ConnectedEntityNotification to raiseAfterCommit, with
     * the actor given by username and the message as a supplier rather than a value.
     */
    public void notifyProposalStarted(int workspaceId, int proposalId, String actorUsername) {
        // With an empty suffix the message reads "[actor] started the proposal [entity]"; for
        // proposal 42 the fallback label is "Proposal 42", and the link targets the proposal
        // itself.
        connectedEntityNotifier.raiseAfterCommit(ConnectedEntityNotification.builder()
                .workspaceId(workspaceId)
                .entityType(EntityType.PROPOSAL)
                .entityId(proposalId)
                .type(NotificationType.PROPOSAL_STARTED)
                .actorUsername(actorUsername)
                .message(() -> NotificationMessage.aboutEntity("started the proposal ", ""))
                .entityLabelFallback("Proposal " + proposalId)
                .targetRef(TargetRef.forEntity(EntityType.PROPOSAL, proposalId))
                .build());
    }
}
