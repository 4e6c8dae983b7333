/*
 * Wires the analysis pipeline as Spring beans, building each stage from the one before it. The NLP
 * service is backed by the VtApi analysis client. The paragraph and cell analysers share the text
 * sanitizer and the dictionary service, but only the paragraph analyser gets NLP. The document
 * analyser combines both analysers with a parser factory and two persistence services, the folder
 * analyser wraps the document analyser, and AnalysisPipelineService fronts all three.
 */
package com.calvitra.analysis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysis.dictionary.DictionaryAnalysisService;
import com.calvitra.analysis.nlp.NlpAnalysisService;
import com.calvitra.analysis.nlp.VtApiNlpAnalysisService;
import com.calvitra.analysis.parser.DocumentParserFactory;
import com.calvitra.analysis.persistence.AnalysisPersistenceService;
import com.calvitra.analysis.text.TextSanitizer;
import com.calvitra.vtapi.client.VtApiAnalysisClient;
import com.calvitra.vtapi.config.VtApiConfig;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AnalysisPipelineConfiguration {

	@Bean
	public NlpAnalysisService nlpAnalysisService(VtApiAnalysisClient vtApiAnalysisClient,
			VtApiConfig vtApiConfig, ObjectMapper objectMapper) {
		// The bean is exposed as the NlpAnalysisService interface, so this line alone decides
		// which implementation every consumer receives.
		return new VtApiNlpAnalysisService(vtApiAnalysisClient, vtApiConfig, objectMapper);
	}

	@Bean
	public ParagraphAnalyser paragraphAnalyser(TextSanitizer textSanitizer,
			NlpAnalysisService nlpAnalysisService,
			DictionaryAnalysisService dictionaryAnalysisService) {
		return new ParagraphAnalyser(textSanitizer, nlpAnalysisService, dictionaryAnalysisService);
	}

	@Bean
	public CellAnalyser cellAnalyser(TextSanitizer textSanitizer,
			DictionaryAnalysisService dictionaryAnalysisService) {
		return new CellAnalyser(textSanitizer, dictionaryAnalysisService);
	}

	/**
	 * Both persistence parameters have the same type, so the qualifiers pick the beans by name.
	 * Swapping them would hand the legacy and nextgen persistence services to each other's
	 * constructor positions.
	 */
	@Bean
	public DocumentAnalyser documentAnalyser(DocumentParserFactory parserFactory,
			ParagraphAnalyser paragraphAnalyser,
			CellAnalyser cellAnalyser,
			@Qualifier("legacyAnalysisPersistenceService") AnalysisPersistenceService legacyPersistence,
			@Qualifier("nextgenAnalysisPersistenceService") AnalysisPersistenceService nextgenPersistence) {
		return new DocumentAnalyser(parserFactory, paragraphAnalyser, cellAnalyser, legacyPersistence, nextgenPersistence);
	}

	@Bean
	public FolderAnalyser folderAnalyser(DocumentAnalyser documentAnalyser) {
		return new FolderAnalyser(documentAnalyser);
	}

	@Bean
	public AnalysisPipelineService analysisPipelineService(FolderAnalyser folderAnalyser,
			DocumentAnalyser documentAnalyser,
			ParagraphAnalyser paragraphAnalyser) {
		return new AnalysisPipelineService(folderAnalyser, documentAnalyser, paragraphAnalyser);
	}
}
