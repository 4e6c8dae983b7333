/*
 * Turns one joined query row into a KanbanProposalRow for the proposal board. fromRecord copies
 * the proposal columns through a jOOQ into() conversion. It then reads the board position and
 * column directly and reads four estimated-value columns by alias. Finally it asks
 * buildProposalDetails to pick one of three detail DTOs from the same record. The builders share
 * no state and each reads only the columns its variant needs, so the query that produces the
 * record must select all of them.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.Opportunity;
import com.calvitra.documentstore.db.tables.OpportunityDetailsManual;
import com.calvitra.documentstore.db.tables.Proposal;
import com.calvitra.documentstore.db.tables.ProposalKanbanPosition;
import com.calvitra.nextgen.dto.KanbanProposalRow;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsEbuyDTO;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import org.jooq.Record;

public class KanbanProposalRowMapper {

    private KanbanProposalRowMapper() {
    }

    public static KanbanProposalRow fromRecord(Record dbRecord) {
        ProposalDTO proposalDTO = dbRecord.into(Proposal.PROPOSAL).into(ProposalDTO.class);
        KanbanProposalRow kanbanProposalRow = new KanbanProposalRow();
        kanbanProposalRow.setProposal_id(proposalDTO.getId());
        kanbanProposalRow.setOpportunityId(proposalDTO.getOpportunityId());
        kanbanProposalRow.setTitle(proposalDTO.getTitle());
        kanbanProposalRow.setStartedBy(proposalDTO.getStartedBy());

        kanbanProposalRow.setPosition(dbRecord.get(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.POSITION));
        kanbanProposalRow.setColumn_id(dbRecord.get(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.COLUMN_ID));

        // These four values are looked up by alias, so the query must select them under exactly
        // these labels. jOOQ's get fails when a name is absent from the record, while a column
        // that is present but null just yields null.
        kanbanProposalRow.setEstimatedValue(dbRecord.get("opp_estimated_value", BigDecimal.class));
        kanbanProposalRow.setEstimatedValueCurrency(dbRecord.get("opp_estimated_value_currency", String.class));
        kanbanProposalRow.setSourceEstimatedValue(dbRecord.get("ocds_estimated_value", BigDecimal.class));
        kanbanProposalRow.setSourceEstimatedValueCurrency(dbRecord.get("ocds_estimated_value_currency", String.class));

        // Proposal Details
        ProposalDetailsDTO proposalDetails = buildProposalDetails(dbRecord, proposalDTO.getId());
        kanbanProposalRow.setProposalDetailsDTO(proposalDetails);
        return kanbanProposalRow;
    }


    /**
     * Order matters here. A non-null manual-details opportunity id wins even when the opportunity
     * source is EBUY. Otherwise an EBUY source picks eBuy details, and every other source,
     * including a null one, falls through to SAM.gov details. Comparing the enum with == keeps a
     * null source from throwing.
     */
    private static ProposalDetailsDTO buildProposalDetails(Record record, int proposalId) {
        if (record.get(OpportunityDetailsManual.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID) != null) {
            return buildManualDetails(record, proposalId);
        }
        if (EntitySource.EBUY == record.get(Opportunity.OPPORTUNITY.OPPORTUNITY_SOURCE)) {
            return buildEbuyDetails(record, proposalId);
        }
        return buildSamGovDetails(record, proposalId);
    }

    private static ProposalDetailsManualDTO buildManualDetails(Record dbRecord, int proposalId) {
        ProposalDetailsManualDTO details = new ProposalDetailsManualDTO();
        details.setProposalId(proposalId);
        details.setCustomer(dbRecord.get("customer_name", String.class));
        // toLocalDateTime keeps the wall-clock time and drops the offset, so 09:00 at +02:00
        // becomes a plain 09:00 with no zone.
        OffsetDateTime odt = dbRecord.get("due_date", OffsetDateTime.class);
        details.setDueDate(odt != null ? odt.toLocalDateTime() : null);
        return details;
    }

    private static ProposalDetailsSamGovDTO buildSamGovDetails(Record dbRecord, int proposalId) {
        ProposalDetailsSamGovDTO details = new ProposalDetailsSamGovDTO();
        details.setProposalId(proposalId);
        details.setDepartmentAgency(dbRecord.get("sam_gov_department_agency", String.class));
        OffsetDateTime odt = dbRecord.get("response_deadline", OffsetDateTime.class);
        details.setResponseDeadline(odt != null ? odt.toLocalDateTime() : null);
        return details;
    }
    private static ProposalDetailsEbuyDTO buildEbuyDetails(Record dbRecord, int proposalId) {
        ProposalDetailsEbuyDTO details = new ProposalDetailsEbuyDTO();
        details.setProposalId(proposalId);
        details.setDepartmentAgency(dbRecord.get("ebuy_department_agency", String.class));
        // Unlike the manual and SAM.gov builders, this one keeps the eBuy due date with its offset
        // instead of converting it to a local time.
        details.setDueDate(dbRecord.get("ebuy_due_date", OffsetDateTime.class));
        return details;
    }
}
