/*
 * The document editor of each outline owner type: documents written from a proposal's outline
 * belong to the proposal, those of a misc analysis to the misc analysis.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.nextgen.service.documenteditor.DocumentEditorService;
import com.calvitra.nextgen.service.documenteditor.MiscAnalysisDocumentEditorService;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorService;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class OutlineDocumentEditors {

    @Autowired @Lazy
    private ProposalDocumentEditorService proposalDocumentEditorService;

    @Autowired @Lazy
    private MiscAnalysisDocumentEditorService miscAnalysisDocumentEditorService;

    /** The editor whose documents belong to owners of the given type. */
    public DocumentEditorService forOwner(OutlineOwnerType ownerType) {
        return ownerType == OutlineOwnerType.MISC_ANALYSIS ? miscAnalysisDocumentEditorService
                : proposalDocumentEditorService;
    }
}
