/*
 * Maps stored rows to the nextgen DTOs: SAM.gov search records to search results, and document
 * rows to document DTOs.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.OpportunitySearch;

import org.jooq.Record;
import org.springframework.beans.BeanUtils;

public final class EntityMapper {

    private EntityMapper() {
    }

    public static OpportunitySearch opportunitySearchRecordToOpportunitySearchDTO(Record record) {
        return record.into(OpportunitySearch.class);
    }

    /** Copies every column of the same name; the document content is not carried. */
    public static NextgenDocument nextgenDocumentToNextgenDocumentDTO(
            com.calvitra.documentstore.db.tables.pojos.NextgenDocument document) {
        if (document == null) {
            return null;
        }
        NextgenDocument dto = new NextgenDocument();
        BeanUtils.copyProperties(document, dto);
        return dto;
    }
}
