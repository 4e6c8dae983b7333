/*
 * Delegates each analysis request to the folder, document or paragraph analyser. It has no Spring
 * stereotype annotation and is built by the bean method in AnalysisPipelineConfiguration. A
 * document is analysed either in one call from a File or in two phases: prepareDocument, then
 * analyseDocument with the resulting PreparedDocument. Only the File-based steps declare
 * NlpUnavailableException.
 */
package com.calvitra.analysis;

import com.calvitra.analysis.context.AnalysisContext;
import com.calvitra.analysis.exception.NlpUnavailableException;
import com.calvitra.analysis.model.DocumentAnalysisResult;
import com.calvitra.analysis.model.FolderAnalysisResult;
import com.calvitra.analysis.model.ParagraphAnalysisResult;
import com.calvitra.analysis.model.PreparedDocument;

import java.io.File;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AnalysisPipelineService {

	private final FolderAnalyser folderAnalyser;

	private final DocumentAnalyser documentAnalyser;

	private final ParagraphAnalyser paragraphAnalyser;

	public FolderAnalysisResult analyseFolder(List<File> files, List<String> filenames, AnalysisContext context) {
		return folderAnalyser.analyse(files, filenames, context);
	}

	public DocumentAnalysisResult analyseDocument(File file, String filename, AnalysisContext context) throws NlpUnavailableException {
		return documentAnalyser.analyse(file, filename, context);
	}

	/**
	 * First phase of document analysis: prepares the document for a later
	 * {@link #analyseDocument(PreparedDocument, String, AnalysisContext)} call.
	 */
	public PreparedDocument prepareDocument(File file, String filename, AnalysisContext context)
			throws NlpUnavailableException {
		return documentAnalyser.prepare(file, filename, context);
	}

	/**
	 * Second phase of {@link #prepareDocument}: analyses the prepared document.
	 */
	public DocumentAnalysisResult analyseDocument(PreparedDocument prepared, String filename, AnalysisContext context) {
		// Works from the result of prepareDocument and, unlike the File overload, declares no
		// NlpUnavailableException.
		return documentAnalyser.analyse(prepared, filename, context);
	}

	public ParagraphAnalysisResult analyseParagraph(String text, AnalysisContext context) {
		// Analyses bare text without a file, using the same ParagraphAnalyser bean that the
		// document analyser was built with.
		return paragraphAnalyser.analyse(text, context);
	}
}
