package com.calvitra.documenttemplate.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documenttemplate.exception.DocumentTemplateNotFoundException;
import com.calvitra.documenttemplate.repository.DocumentTemplateRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The Word templates documents are exported into, within the current workspace. */
@Service
@RequiredArgsConstructor
public class DocumentTemplateService {

    private final DocumentTemplateRepository documentTemplateRepository;
    private final ContextManagerService contextManagerService;

    public byte[] getTemplateContent(Integer templateId) {
        return documentTemplateRepository.findContent(templateId, workspaceId())
                .orElseThrow(() -> new DocumentTemplateNotFoundException("Template " + templateId + " not found"));
    }

    public void markTemplateUsed(Integer templateId) {
        documentTemplateRepository.markUsed(templateId, workspaceId());
    }

    private int workspaceId() {
        return contextManagerService.getContext().getWorkspaceId();
    }
}
