/*
 * Lists the document types documents can be filed under.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.DocumentType;
import com.calvitra.nextgen.repository.DocumentTypeRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DocumentTypeService {

    private final DocumentTypeRepository documentTypeRepository;

    /** Type names in catalogue order. */
    public List<String> getDocumentTypes() {
        return documentTypeRepository.findAll().stream().map(DocumentType::getName).toList();
    }
}
