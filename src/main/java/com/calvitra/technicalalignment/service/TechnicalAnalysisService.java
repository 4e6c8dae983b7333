/*
 * Read access to technical-alignment analyses for other features (the activity log checks that
 * an analysis belongs to the owner it is shown under).
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TechnicalAnalysisService {

    private final TechnicalAlignmentAnalysisRepository analysisRepository;

    /** The analysis with this id, if any. */
    public Optional<TaAnalyses> findAnalysisById(int analysisId) {
        return analysisRepository.findById(analysisId);
    }
}
