/*
 * Links next-gen documents to document types and reads those links back. Each method first turns
 * type names into DocumentType records through DocumentTypeRepository, then passes ids or records
 * to NextGenDocumentTypesRepository, which holds the document-to-type rows. miscDocumentSection
 * reads the linked names back and maps them to an activity-log sub-area.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.documentstore.db.tables.pojos.DocumentType;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.repository.DocumentTypeRepository;
import com.calvitra.nextgen.repository.NextGenDocumentTypesRepository;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class NextGenDocumentTypesService {

  private final DocumentTypeRepository documentTypeRepository;
  private final NextGenDocumentTypesRepository nextGenDocumentTypesRepository;

  public void createSaveNewNextgenDocumentTypes(int nextgenDocumentId,
      String documentTypeName) {
    // The name is resolved to its type record before the link row is written, and only the id is
    // passed on.
    DocumentType documentType = documentTypeRepository.fetchByName(documentTypeName);
    nextGenDocumentTypesRepository.createSaveNewNextgenDocumentTypes(nextgenDocumentId,
        documentType.getId());
  }

  public void updateDocumentType(int nextgenDocumentId, String documentTypeName) {
    DocumentType documentType = documentTypeRepository.fetchByName(documentTypeName);
    // Unlike the create path, the whole DocumentType record is passed on rather than its id.
    nextGenDocumentTypesRepository.updateDocument(nextgenDocumentId, documentType);
  }

  /**
   * Find document IDs that have any of the given types.
   *
   * @param documentTypeNames type names (e.g., PROPOSAL, RFP)
   * @param docIds linked doc ids to filter
   * @return document IDs that have any of the matching types
   */
  public List<Integer> findNextGenDocIdsByType(List<String> documentTypeNames,
      List<Integer> docIds) {
    // Each name costs one fetchByName lookup and ids keep the input order, so ["PROPOSAL", "RFP"]
    // gives two ids; an empty name list gives an empty id list that is still passed on.
    List<Integer> documentTypeIds = documentTypeNames.stream()
        .map(documentTypeRepository::fetchByName).map(DocumentType::getId).toList();
    return nextGenDocumentTypesRepository.findDocumentIdsForType(documentTypeIds, docIds);
  }

  /**
   * Determines which sub-area a document belongs to for Misc Document Activity logging.
   * PROPOSAL_WRITING → PROPOSAL_WRITING; RESEARCH → RESEARCH; any other type → DOCUMENT_EDITING.
   */
  public SubArea miscDocumentSection(int nextgenDocumentId) {
    Set<String> typeNames = nextGenDocumentTypesRepository.findTypeNames(nextgenDocumentId);
    // The order of checks sets precedence: a document linked to both PROPOSAL_WRITING and RESEARCH
    // gets PROPOSAL_WRITING. Matching uses the enum name(), so stored names must have the exact
    // constant spelling and case, and an empty set falls through to DOCUMENT_EDITING.
    if (typeNames.contains(DocumentTypeEnum.PROPOSAL_WRITING.name())) {
      return SubArea.PROPOSAL_WRITING;
    } else if (typeNames.contains(DocumentTypeEnum.RESEARCH.name())) {
      return SubArea.RESEARCH;
    } else {
      return SubArea.DOCUMENT_EDITING;
    }
  }

}
