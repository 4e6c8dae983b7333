/*
 * Turns an updated eBuy request into change notifications for every opportunity tracked from it.
 * For each tracked opportunity in the request's workspace, it builds a change list from the
 * request's status, due date and title. It writes any new title or deadline back to that
 * opportunity, then hands the list to the notifier.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.domain.enums.EbuyEmailStatus;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.notification.opportunityupdated.EbuyTracked;
import com.calvitra.notification.opportunityupdated.OpportunityChange;
import com.calvitra.notification.opportunityupdated.OpportunitySourceDiff;
import com.calvitra.notification.opportunityupdated.OpportunityUpdatedNotifier;
import com.calvitra.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class EbuyTrackedOpportunityUpdateNotificationService {

	private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;
	private final OpportunityUpdatedNotifier opportunityUpdatedNotifier;

	public void handleNotification(EbuyParsedRequest request, Optional<String> previousStatus) {
		for (EbuyTracked tracked : opportunityDetailsEbuyRepository
				.findEbuyOpportunities(request.getWorkspaceId(), request.getRequestId())) {
			handleNotification(request, previousStatus, tracked);
		}
	}

	private void handleNotification(EbuyParsedRequest request, Optional<String> previousStatus,
			EbuyTracked ebuyTracked) {
		// At most one status-based change is added: amended, Q&A posted or cancelled, checked in
		// that order.
		List<OpportunityChange> changes = new ArrayList<>();
		String status = request.getStatus();
		if (EbuyEmailStatus.AMENDED.getStatus().equals(status))
			changes.add(OpportunityChange.amended());
		else if (EbuyEmailStatus.QA_ADDED.getStatus().equals(status))
			changes.add(OpportunityChange.qaPosted());
		else if (EbuyEmailStatus.CANCELED.getStatus().equals(status)
				&& !previousStatus.map(EbuyEmailStatus.CANCELED.getStatus()::equals).orElse(false))
			changes.add(OpportunityChange.status(label(previousStatus.orElse(null)), "Cancelled"));
		// The deadline diff is computed from both due dates as instants, using the US Eastern
		// zone.
		Optional<OpportunityChange> deadline = OpportunitySourceDiff.deadline(CommonUtils.toInstant(ebuyTracked.dueDate()), CommonUtils.toInstant(request.getDueDate()), OpportunitySourceDiff.US_EASTERN);
		// A deadline change is only reported when the request carries a due date.
		if (request.getDueDate() != null) deadline.ifPresent(changes::add);
		Optional<OpportunityChange> title = OpportunitySourceDiff.title(ebuyTracked.title(), request.getRequestTitle());
		title.ifPresent(changes::add);
		// The stored title or deadline is written only when one of them changed; the deadline
		// written is the request's due date, or null when the deadline did not change.
		if (title.isPresent() || (request.getDueDate() != null && deadline.isPresent()))
			opportunityDetailsEbuyRepository.updateEbuyFromSource(ebuyTracked.opportunityId(),
					title.map(OpportunityChange::current).orElse(null),
					deadline.isPresent() ? request.getDueDate() : null);
		// Called even when the change list is empty.
		opportunityUpdatedNotifier.notifyChanges(ebuyTracked.workspaceId(), ebuyTracked.opportunityId(), changes);
	}

	/**
	 * Turns a raw status into a display label: null or blank gives null, and the new-request
	 * status gives "Open". Any other status is lower-cased with its first letter capitalised, so
	 * "PENDING" becomes "Pending".
	 */
	private static String label(String status) {
		if (status == null || status.isBlank())
			return null;
		if (EbuyEmailStatus.NEW_REQUEST.getStatus().equals(status))
			return "Open";
		String lower = status.toLowerCase(Locale.ROOT);
		return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

}
