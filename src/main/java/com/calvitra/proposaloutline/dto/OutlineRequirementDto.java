/*
 * Read-only view of one requirement. It holds its label and order, the restated text and verbatim
 * quote, and its source location: document, paragraph range, section and page. It also carries
 * classification, status, the assigned and AI-suggested types, and audit fields.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

/**
 * Every component is a wrapper or a string, so any field may be null, and dates are carried as
 * plain strings.
 */
public record OutlineRequirementDto(
        Integer id,
        String  refLabel,
        Integer orderIndex,
        String  restatedText,
        String  verbatimQuote,
        Integer sourceDocumentId,
        Integer paragraphIndexStart,
        Integer paragraphIndexEnd,
        String  sectionRef,
        Integer pageNumber,
        List<String> categories,
        String  verification,
        String  origin,
        String  status,
        String  relevance,
        /** The requirement's assigned type id. */
        Integer typeId,
        /** The requirement's assigned type name. */
        String  typeName,
        /** The requirement's assigned type colour. */
        String  typeColour,
        Integer aiTypeId,
        String  aiTypeName,
        String  modifiedBy,
        String  modifiedDate,
        String  createdBy,
        String  createdDate) {
}
