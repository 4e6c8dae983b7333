/*
 * Keeps a stored eBuy request row in step with incoming parsed requests, and with a per-workspace
 * record that subclasses write. upsert reads any stored row by request id, merges the incoming
 * request over it and writes the merged row. It then refreshes the workspace record only for new
 * or changed rows, and passes the merged request to the tracked-opportunity notifier when one is
 * set. ingest inserts directly instead, and starts business-alignment scoring only when the insert
 * added a row. Subclasses decide how the workspace record is written and how its current status is
 * read.
 */
package com.calvitra.ebuy.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.repository.OpportunitySearchEbuyRepository;
import com.calvitra.nextgen.service.EbuyOpportunitySearchBusinessAlignmentService;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public abstract class AbstractEbuyOpportunityService implements EbuyOpportunityService {

	protected final OpportunitySearchEbuyRepository opportunitySearchEbuyRepository;
	protected final EbuyOpportunitySearchBusinessAlignmentService ebuyOpportunitySearchBusinessAlignmentService;
	/**
	 * Set through the setter rather than the constructor, so it can be null; upsert then skips
	 * notification.
	 */
	private EbuyTrackedOpportunityUpdateNotificationService ebuyTrackedOpportunityUpdateNotificationService;

	protected AbstractEbuyOpportunityService(OpportunitySearchEbuyRepository opportunitySearchEbuyRepository,
			EbuyOpportunitySearchBusinessAlignmentService ebuyOpportunitySearchBusinessAlignmentService) {
		this.opportunitySearchEbuyRepository = opportunitySearchEbuyRepository;
		this.ebuyOpportunitySearchBusinessAlignmentService = ebuyOpportunitySearchBusinessAlignmentService;
	}

	@Autowired
	public void setEbuyTrackedOpportunityUpdater(
			EbuyTrackedOpportunityUpdateNotificationService ebuyTrackedOpportunityUpdateNotificationService) {
		this.ebuyTrackedOpportunityUpdateNotificationService = ebuyTrackedOpportunityUpdateNotificationService;
	}

	@Override
	@Transactional
	public void upsert(EbuyParsedRequest request) {
		// Annotated @Transactional, so when called through the Spring proxy the steps below run in
		// one transaction.
		Optional<OpportunitySearchEbuy> existing = opportunitySearchEbuyRepository
				.findByRequestId(request.getRequestId());
		// With no stored row, the incoming request is used as it is.
		EbuyParsedRequest merged = existing.map(ex -> mergeWithExisting(ex, request)).orElse(request);
		opportunitySearchEbuyRepository.insertOrUpdate(merged);
		// Read through the subclass after insertOrUpdate, then handed to the notifier as the prior
		// status.
		Optional<String> previousStatus = findCurrentStatus(merged);
		// hasChanges compares the row read before the write with the merged request, so an
		// unchanged resend does not touch the workspace record.
		if (existing.isEmpty() || hasChanges(existing.get(), merged))
			upsertWorkspaceRecord(merged);
		if (ebuyTrackedOpportunityUpdateNotificationService != null)
			ebuyTrackedOpportunityUpdateNotificationService.handleNotification(merged, previousStatus);
		log.debug("Upserted {} eBuy request: requestId={}, workspaceId={}", merged.getStatus(), merged.getRequestId(),
				merged.getWorkspaceId());
	}

	/**
	 * Text fields keep the incoming value unless it is null or blank; postedDate keeps the stored
	 * value once one exists; dueDate takes the incoming value when present. Example: stored title
	 * "Laptops" with incoming "  " gives "Laptops"; a stored due date with an incoming null keeps
	 * the stored one.
	 */
	private EbuyParsedRequest mergeWithExisting(OpportunitySearchEbuy existing, EbuyParsedRequest incoming) {
		return incoming.toBuilder()
				.vehicleName(firstNonBlank(incoming.getVehicleName(), existing.getVehicleName()))
				.contractVehicle(firstNonBlank(incoming.getContractVehicle(), existing.getContractVehicle()))
				.requestTitle(firstNonBlank(incoming.getRequestTitle(), existing.getRequestTitle()))
				.contactName(firstNonBlank(incoming.getContactName(), existing.getContactName()))
				.departmentAgency(firstNonBlank(incoming.getDepartmentAgency(), existing.getDepartmentAgency()))
				.subTier(firstNonBlank(incoming.getSubTier(), existing.getSubTier()))
				.postedDate(existing.getPostedDate() != null ? existing.getPostedDate() : incoming.getPostedDate())
				.dueDate(incoming.getDueDate() != null ? incoming.getDueDate() : existing.getDueDate())
				.build();
	}

	private String firstNonBlank(String incoming, String existing) {
		return (incoming != null && !incoming.trim().isEmpty()) ? incoming : existing;
	}

	/**
	 * The last clause compares the merged status with the subclass's current status, so a status
	 * difference alone counts as a change.
	 */
	private boolean hasChanges(OpportunitySearchEbuy existing, EbuyParsedRequest incoming) {
		return !Objects.equals(existing.getVehicleName(), incoming.getVehicleName())
				|| !Objects.equals(existing.getContractVehicle(), incoming.getContractVehicle())
				|| !Objects.equals(existing.getRequestTitle(), incoming.getRequestTitle())
				|| !Objects.equals(existing.getContactName(), incoming.getContactName())
				|| !Objects.equals(existing.getDepartmentAgency(), incoming.getDepartmentAgency())
				|| !Objects.equals(existing.getSubTier(), incoming.getSubTier())
				|| offsetDateTimeChanged(existing.getPostedDate(), incoming.getPostedDate())
				|| offsetDateTimeChanged(existing.getDueDate(), incoming.getDueDate())
				|| !Objects.equals(incoming.getStatus(), findCurrentStatus(incoming).orElse(null));
	}

	/**
	 * isEqual compares instants, so 10:00Z and 05:00-05:00 count as unchanged even though equals
	 * would report them as different.
	 */
	private boolean offsetDateTimeChanged(OffsetDateTime a, OffsetDateTime b) {
		if (a == null && b == null)
			return false;
		if (a == null || b == null)
			return true;
		return !a.isEqual(b);
	}

	protected abstract void upsertWorkspaceRecord(EbuyParsedRequest request);

	protected abstract Optional<String> findCurrentStatus(EbuyParsedRequest request);

	@Override
	@Transactional
	public void ingest(EbuyParsedRequest request) {
		// Number of rows the repository reports as inserted.
		int inserted = opportunitySearchEbuyRepository.insert(request);
		// Called whatever the count, so the workspace record is written even when no row was
		// added.
		insertWorkspaceRecord(request);
		// Alignment is calculated only when the insert reported at least one row.
		if (inserted > 0)
			ebuyOpportunitySearchBusinessAlignmentService.calculateForNewRecord(request.getRequestId(),
					request.getWorkspaceId());
		log.debug("Ingested eBuy request: requestId={}, workspaceId={}", request.getRequestId(),
				request.getWorkspaceId());
	}

	protected abstract void insertWorkspaceRecord(EbuyParsedRequest request);
}
