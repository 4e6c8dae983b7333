/*
 * Turns a batch of shred records into display labels. labelsFor splits the records by their
 * ownerType attribute and collects each group's distinct report ids. It then makes at most one
 * repository lookup per owner type, and skips the lookup when a group has no ids. Each returned
 * name row becomes an owner-and-report label, stored under a key built from owner type, owner id
 * and report id. Records with an unknown owner type or an unparseable report id never reach a
 * lookup and get no label.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ContractShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.visi.everywhere.service.VisiRecordLabeller;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Names each shred record owned by a proposal, a misc analysis, an opportunity or a contract,
 * labelled {@code "<title> · <report>"}.
 */
@Component
@RequiredArgsConstructor
public class ShredVisiRecordLabeller implements VisiRecordLabeller {

  /**
   * A middle dot with a space on each side, placed between the owner name and the report name.
   */
  private static final String SEPARATOR = " \u00B7 ";

  private final ProposalShreddingReportRepository proposalReportRepository;
  private final MiscAnalysisShreddingReportRepository miscAnalysisReportRepository;
  private final OpportunityShreddingReportRepository opportunityReportRepository;
  private final ContractShreddingReportRepository contractReportRepository;

  @Override
  public String pageId() {
    return "shred-detail";
  }

  @Override
  public Map<String, String> labelsFor(
      int workspaceId, Collection<Map<String, String>> records) {
    // All four passes write into this one map, each only under keys built with its own owner type.
    Map<String, String> labels = new HashMap<>();
    addProposalLabels(
        labels, workspaceId, reportIdsOwnedBy(records, EntityTypeEnum.PROPOSAL));
    addMiscAnalysisLabels(
        labels, workspaceId, reportIdsOwnedBy(records, EntityTypeEnum.MISC_ANALYSIS));
    addOpportunityLabels(
        labels, workspaceId, reportIdsOwnedBy(records, EntityTypeEnum.OPPORTUNITY));
    addContractLabels(
        labels, workspaceId, reportIdsOwnedBy(records, EntityTypeEnum.CONTRACT));
    return labels;
  }

  private void addOpportunityLabels(
      Map<String, String> labels, int workspaceId, Set<Integer> reportIds) {
    // An empty id set skips the repository call, so a batch without opportunity records costs no
    // query.
    if (reportIds.isEmpty()) {
      return;
    }
    // Only ids the repository returns a name row for get a label; any other requested id stays
    // unlabelled.
    for (OpportunityShreddingReportRepository.OpportunityShredReportName name :
        opportunityReportRepository.fetchOpportunityShredReportNames(workspaceId, reportIds)) {
      put(labels, EntityTypeEnum.OPPORTUNITY,
          name.opportunityId(), name.reportId(), name.opportunityTitle(), name.reportName());
    }
  }

  private void addContractLabels(
      Map<String, String> labels, int workspaceId, Set<Integer> reportIds) {
    if (reportIds.isEmpty()) {
      return;
    }
    for (ContractShreddingReportRepository.ContractShredReportName name :
        contractReportRepository.fetchContractShredReportNames(workspaceId, reportIds)) {
      put(labels, EntityTypeEnum.CONTRACT,
          name.contractId(), name.reportId(), name.contractName(), name.reportName());
    }
  }

  private void addProposalLabels(
      Map<String, String> labels, int workspaceId, Set<Integer> reportIds) {
    if (reportIds.isEmpty()) {
      return;
    }
    for (ProposalShreddingReportRepository.ProposalShredReportName name :
        proposalReportRepository.fetchProposalShredReportNames(workspaceId, reportIds)) {
      put(labels, EntityTypeEnum.PROPOSAL,
          name.proposalId(), name.reportId(), name.proposalTitle(), name.reportName());
    }
  }

  private void addMiscAnalysisLabels(
      Map<String, String> labels, int workspaceId, Set<Integer> reportIds) {
    if (reportIds.isEmpty()) {
      return;
    }
    for (MiscAnalysisShreddingReportRepository.MiscAnalysisShredReportName name :
        miscAnalysisReportRepository.fetchMiscAnalysisShredReportNames(workspaceId, reportIds)) {
      put(labels, EntityTypeEnum.MISC_ANALYSIS,
          name.miscAnalysisId(), name.reportId(), name.miscAnalysisName(), name.reportName());
    }
  }

  /** The report ids of the records carrying the given {@code ownerType}, deduplicated. */
  private static Set<Integer> reportIdsOwnedBy(
      Collection<Map<String, String>> records, EntityTypeEnum ownerType) {
    // Insertion-ordered set, so a report id seen on several records is sent to the repository
    // once, in first-seen order.
    Set<Integer> reportIds = new LinkedHashSet<>();
    for (Map<String, String> visiRecord : records) {
      // A missing or unrecognised owner type makes ownerTypeOf return null, which never equals the
      // constant passed in, so such records are skipped.
      if (ownerType != ownerTypeOf(visiRecord)) {
        continue;
      }
      // A blank or non-numeric reportId yields null and the record is left out; ownerId is not
      // read here, so the owner in the key comes from the repository row.
      Integer reportId = asId(visiRecord.get("reportId"));
      if (reportId != null) {
        reportIds.add(reportId);
      }
    }
    return reportIds;
  }

  private static void put(
      Map<String, String> labels,
      EntityTypeEnum ownerType,
      Integer ownerId,
      Integer reportId,
      String ownerName,
      String reportName) {
    String label = labelOf(ownerName, reportName);
    // A row whose owner and report names are both blank gets no entry at all rather than an empty
    // label.
    if (label != null) {
      labels.put(recordKeyOf(ownerType, ownerId, reportId), label);
    }
  }

  /** The key a record is labelled under, built from its identifying attributes. */
  private static String recordKeyOf(EntityTypeEnum ownerType, Integer ownerId, Integer reportId) {
    // The attribute names and string forms here must match those of incoming records for a record
    // to find its label; a null id becomes the text "null".
    return VisiRecordLabeller.recordKey(Map.of(
        "ownerType", ownerType.name(),
        "ownerId", String.valueOf(ownerId),
        "reportId", String.valueOf(reportId)));
  }

  private static EntityTypeEnum ownerTypeOf(Map<String, String> visiRecord) {
    // Trimmed and upper-cased with the root locale, so " proposal " resolves to PROPOSAL whatever
    // the server's default locale.
    String declared = StringUtils.trimToNull(visiRecord.get("ownerType"));
    if (declared == null) {
      return null;
    }
    try {
      return EntityTypeEnum.valueOf(declared.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private static String labelOf(String ownerName, String reportName) {
    String owner = StringUtils.trimToEmpty(ownerName);
    String report = StringUtils.trimToEmpty(reportName);
    // Example: owner "Bid A" and report "Shred 1" give "Bid A · Shred 1"; a blank owner gives
    // "Shred 1", a blank report gives "Bid A", and both blank give null.
    if (owner.isEmpty()) {
      return report.isEmpty() ? null : report;
    }
    return report.isEmpty() ? owner : owner + SEPARATOR + report;
  }

  private static Integer asId(String raw) {
    try {
      // Surrounding spaces are allowed, so " 42 " parses to 42; a value outside int range throws
      // NumberFormatException and also becomes null.
      return raw == null ? null : Integer.valueOf(raw.trim());
    } catch (NumberFormatException ignored) {
      return null;
    }
  }
}
