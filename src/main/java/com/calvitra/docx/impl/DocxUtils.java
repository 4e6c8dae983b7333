/*
 * Annotates a stored Word document with review comments: dictionary term descriptions,
 * plain-language issues, or acronym findings taken from a fresh extraction or from a saved report.
 * Every entry point loads the docx with docx4j, gets or creates its comments part and lists the
 * body paragraphs. Then, for each analysed paragraph, it normalises the runs, aligns the document
 * text with the analysed plain text, and places a comment around the matched span by splitting
 * runs and inserting range start, range end and reference elements. Paragraph indices from the
 * analysis are one-based positions in that paragraph list. The changed package is saved back over
 * the same file, which is returned.
 */
package com.calvitra.docx.impl;

import com.google.common.collect.Lists;
import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymFormCount;
import com.calvitra.acronym.AcronymLocator;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.acronym.entity.Definition;
import com.calvitra.acronym.service.AcronymServiceImpl;
import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.helper.DictionaryHelper;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.docx.exception.DocumentAnnotationException;
import com.calvitra.docx.exception.DocumentParseException;
import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.enums.Languages;
import com.calvitra.folder.FolderRepository;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceMap;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.UserManager;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileSystemUtils;

import jakarta.xml.bind.JAXBElement;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.VmlShapeElements;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DocxUtils {

	/**
	 * Shared WordprocessingML factory, used to build the Comments root and the new w:t elements
	 * created when hyphens are inlined.
	 */
	private static ObjectFactory factory = Context.getWmlObjectFactory();
	
	/**
	 * Comment author labels and message templates; the used-before-definition template takes the
	 * later definition as its only argument.
	 */
	private static final String USER_BEFORE_DEFINITION_ISSUE = "Issue: Used Before Definition";
	private static final String INCONSISTENT_FORM_ISSUE = "Issue: Inconsistent Form";
	private static final String USER_BEFORE_DEFINITION = "This acronym is used before it is defined. It is defined later in the document as '%s'. Update the text to ensure the acronym is defined where it is first used.";

	/**
	 * Matches any whitespace at the end of a string; used to trim analysed paragraph text and
	 * search text before matching.
	 */
	private static final String TRAILING_WHITESPACE_REGEX = "\\s*+$";
	
	/**
	 * Formats an acronym comment as name, colon, definition.
	 */
	private static final String COMMENT_FORMAT = "%s : %s";

	/**
	 * Value for xml:space on rewritten text elements, so Word keeps the leading and trailing
	 * spaces left after a run is split.
	 */
	private static final String PRESERVE = "preserve";

	/**
	 * Strips only tab characters at the very start of the text; leading spaces are kept.
	 */
	private static final String LEADING_TABS_REGEX = "^\\t*";

	/**
	 * Local name of the w:t element, used to tell plain text wrappers apart from other elements
	 * whose value is also a Text.
	 */
	private static final String TEXT_ELEMENT_NAME = "t";

    // U+2011 NON-BREAKING HYPHEN, the character used for w:noBreakHyphen elements in extracted text
    public static final char NON_BREAKING_HYPHEN = '\u2011';

	/**
	 * Repository beans are fetched from the application context on each call, so the static entry
	 * points can reach them without injection.
	 */
	private static DocumentRepository documentRepository() {
		return ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
	}

	private static FolderRepository folderRepository() {
		return ApplicationContextUtils.getApplicationContext().getBean(FolderRepository.class);
	}

	/**
	 * Workspace of the current context; document and folder lookups in the other entry points are
	 * scoped to it.
	 */
	private static int currentWorkspaceId() {
		return ContextManager.getContext().getWorkspaceId();
	}
	
	/**
	 * Returns the stored detected language, replacing the value UNKNOWN (in any case) with EN;
	 * other values pass through unchanged.
	 */
	private static String docDetectedLanguageOrEn(int docId) throws SQLException {
		String lang = documentRepository().getDocDetectedLanguage(docId);
		return "UNKNOWN".equalsIgnoreCase(lang) ? "EN" : lang;
	}

	/**
	 * Creates a docx with plain language comments for the folder, document and metrics given in the report context.
	 */
	public static File createDocxWithClearLanguageComments(ReportContext reportContext) throws Exception{
		// Both parameters must be numeric; a missing or non-numeric folderId or docId fails with
		// NumberFormatException before any document work starts.
		int folderId = Integer.parseInt(reportContext.getParameter("folderId"));
		int docId =  Integer.parseInt(reportContext.getParameter("docId"));
		// Selected metric names, passed through to the term list manager to pick which
		// plain-language instances are returned.
		String[] metrics = reportContext.getParameterValues("metricsToShow[]");
		String lang = docDetectedLanguageOrEn(docId);
		return createDocxWithClearLanguageComments(new TermListManager(reportContext.getUserName()), folderId, docId, metrics, lang);
	} 

	//Creates a docx with dictionary comments for the folder, document and terms given in the report context,
	// and stores the category-as-author preference of the user.
	public File createDocxWithDictionaryComments(ReportContext reportContext) throws UserManagementException, SQLException, XMLStreamException, GeneralAnnotatedDocException, IOException {
		// Folder and document are resolved in the report context's own workspace, not the context
		// workspace used by the other entry points.
		int folderId = Integer.parseInt(reportContext.getParameter("folderId"));
		int docId =  Integer.parseInt(reportContext.getParameter("docId"));
		int workspaceId = reportContext.getWorkspaceId();
		Folder folder = folderRepository().getFolder(workspaceId, folderId);
		VTDocument doc = documentRepository().getDocument(workspaceId, docId);
		String[] selectedTerms = reportContext.getParameterValues("SelectedTerms");
		//get updated preference
		boolean categoryAsCommentAuthor = reportContext.getCategoryAsCommentAuthor();
		//update preference in DB
		updateCategoryAsCommentAuthorPreference(reportContext);
		// The preference is stored before the document is built, so it is kept even when
		// annotation fails later.
		return createDocxWithDictionaryComments(new TermListManager(reportContext.getUserName()), folder, doc, selectedTerms, categoryAsCommentAuthor);
	}


	/**
	 * Create a docx document with comments for a term in clear language/plain language 
	 */
	public static File createDocxWithClearLanguageComments(TermListManager manager,int folderId, int docId, String[] metricsToShow, String languagedetected) 
			throws GeneralAnnotatedDocException	, SQLException{
		// Only the document name from getDocInfo is used here; the folder name it also looks up is
		// discarded.
		String docName = getDocInfo(docId).getKey();                //Get document name
		final List<ParagraphInfo> paras = manager.getPlainLanguageInstances(metricsToShow, folderId, docName, languagedetected);
		// The term list ends each tag one past its last character; the annotation takes the end as inclusive.
		paras.forEach(p -> Arrays.stream(p.startTags).filter(Objects::nonNull).forEach(tag -> tag.end--));
		return createDocxWithAnnotations(docId, paras);
	}



	/**
	 * Create a docx document with comments for the dictionary terms found in the document. All dictionary terms are used
	 * when none are selected.
	 */
	public static File createDocxWithDictionaryComments(TermListManager manager, Folder folder, VTDocument doc, String[] selectedTerms, boolean categoryAsCommentAuthor) 
			throws XMLStreamException, IOException, GeneralAnnotatedDocException {
		String docName = doc.getName();
		int docId = doc.getId();
		String dictionaryXmlElement  = "DocumentDictionaryTerm";
		Map<String, DictionaryTerm> bpTerms = DictionaryHelper.getDictionaryTermsAndDescriptions(doc.getDictionaryId());
		// No selection means every dictionary term: the keys of the dictionary map become the
		// selected terms.
		if(selectedTerms == null) {
			selectedTerms = new String[bpTerms.keySet().size()];
			selectedTerms = bpTerms.keySet().toArray(selectedTerms);
		}
		// Each returned paragraph carries start tags whose start and end positions index into its
		// plain text; they become the comment spans.
		List<ParagraphInfo> paras = manager.getTermInstances(dictionaryXmlElement, folder.getId(), docName, selectedTerms, true);
		return createDocxWithAnnotations(docId, paras, bpTerms, categoryAsCommentAuthor);
	}

	/**
	 * Create a docx document with comments for the given paragraphs, without a dictionary.
	 * 
	 */
	public static File createDocxWithAnnotations(int docId, List<ParagraphInfo> paras) 
			throws GeneralAnnotatedDocException {
		return createDocxWithAnnotations(docId, paras, null, false); //default to false because category author is only used when a dictionary is present
	}


	/**
	 * Changes the paragraph info in place so its text and tag offsets line up with the text being
	 * matched. Example: section 2.1 with text '2.1 Scope' becomes 'Scope'; a paragraph that is
	 * only '2.1' is left as it is.
	 */
	public static void removeSymbol(ParagraphInfo paragraphInfo) {
		String symbol = paragraphInfo.sectionNumber;
		//Strip the section number when the paragraph starts with it and has text after it
		if(StringUtils.isNotEmpty(symbol) && paragraphInfo.plainTextParagraph.startsWith(symbol) && !paragraphInfo.plainTextParagraph.equals(symbol)) {
			removeSymbolFromParagraphText(paragraphInfo, symbol);
		}
	}

	/**
	 * Create a docx document with comments for a dictionary lookup or plain language report. File needs to exist.
	 * 
	 */
	public static File createDocxWithAnnotations(File docFile, List<ParagraphInfo> paras, Map<String, DictionaryTerm> dictionary, boolean categoryAsCommentAuthor, Locale locale, String languageDetected, VTDocument vtDocumentForParaAlignment) 
			throws GeneralAnnotatedDocException {

		WordprocessingMLPackage wordMLPackage;
		// Messages come from the readability bundle for the chosen locale. A missing key fails in
		// getString inside the try below, and that failure is reported as a parse failure.
		ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
		final List<String> unsuitableParagraphs = new ArrayList<>();
		try {
			// Loads the whole package into memory; all edits below are made on this object model
			// and written only by the save after the try block.
			wordMLPackage = Docx4J.load(docFile);
			Comments comments = initCommentsPart(wordMLPackage);		
			// Throws DocumentParseException when the document has no paragraphs at all.
			List<Object> allParas = getAllParagraphs(vtDocumentForParaAlignment, wordMLPackage);
			//Then go through the analysed paragraphs and comment the terms in the matching document paragraph
			for(int i = 0; i < paras.size(); i++) {
				ParagraphInfo pi = paras.get(i);
				//Remove any symbol from the paragraph and adjust the start and end tags accordingly, so we can match the text in the docx
				removeSymbol(pi);
				// Trailing whitespace is dropped because the document text it is compared with is
				// trimmed as well.
				String analysisParaText = pi.plainTextParagraph.replaceAll(TRAILING_WHITESPACE_REGEX, "");
				// paragraphIndex is one-based; an index beyond the list throws and aborts the
				// whole document as a parse failure.
				Object para = allParas.get(pi.paragraphIndex-1);
				// Table rows are in the list only for older analyses (see getAllParagraphs); they
				// are skipped without a comment.
				if (!(para instanceof Tr)) {
					P docPara = (P)para;
					// Must run before alignment: it inlines non-breaking hyphens into the text and
					// splits off leading whitespace, and both alignment and comment placement read
					// the runs it leaves.
					preprocessDocParagraph(docPara);
					final Optional<AnalysisTextAlignment> alignment = alignWithAnalysisText(docPara, analysisParaText);
					// Paragraphs whose text cannot be aligned get no comments; the mismatch is
					// only logged.
					if (alignment.isEmpty()) {
						addUnsuitableParagraph(vtDocumentForParaAlignment, docPara, analysisParaText, unsuitableParagraphs, i);
					} else {
						// Terms are ordered by start and touching ones are merged, so one comment
						// can span several adjacent terms.
						List<TermInstanceMap> terms = getNormalizedTerms(pi, dictionary);
						for(TermInstanceMap nextTerm : terms) {
							// end is inclusive, hence end+1. Example: start 4, end 8 in 'The quick
							// fox' selects 'quick'.
							String searchText = pi.plainTextParagraph.substring(nextTerm.start, nextTerm.end+1).replaceAll(TRAILING_WHITESPACE_REGEX, "");
							int searchTextIndex = nextTerm.start;
						    // Each comment reshapes the runs of docPara; placeComment reads the
						    // runs again for every term, and splitting keeps the paragraph text,
						    // so later analysed indices still line up.
						    placeComment(docPara, alignment.get(), searchText, searchTextIndex, createAnalysisAnnotationComment(comments, dictionary, nextTerm, i18n, languageDetected, categoryAsCommentAuthor));
						}
					}
				}
			}
		} catch(DocumentAnnotationException e) {
			// The tracked-changes message from placeComment is passed on to the caller with its
			// text; any other failure becomes a generic parse failure, and in both cases the file
			// is not saved.
			log.error(e.getMessage(), e);
			throw new DocumentAnnotationException(e.getMessage());
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			throw new DocumentParseException();
		}finally {
			// Unsuitable paragraphs are logged even when annotation fails part way.
			if (!unsuitableParagraphs.isEmpty()) {
				unsuitableParagraphs.forEach(log::info);
			}
		}

		// Overwrites the input file; the caller gets back the same File object.
		try {
			wordMLPackage.save(docFile);
		} catch (Docx4JException e) {
			log.error(e.getMessage(), e);
			throw new GeneralAnnotatedDocException();
		}
		return docFile;
	}

	/**
	 * Loads the document and its proxy file, and annotates it in the detected language, falling back to EN when
	 * the language cannot be read.
	 */
	public static File createDocxWithAnnotations(int docId, List<ParagraphInfo> paras,
			Map<String, DictionaryTerm> dictionary, boolean categoryAsCommentAuthor)
			throws GeneralAnnotatedDocException {
		VTDocument vtDocument;
		File docFile;
		String languageDetected;

		try {
			vtDocument = documentRepository().getDocument(currentWorkspaceId(), docId);
			docFile = FileSystemUtils.proxy(vtDocument.getFolderId(), docId);
			// EN is the default once the document and its file are found; only failures of those
			// two lookups abort.
			languageDetected = "EN";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new GeneralAnnotatedDocException();
		}

		// A failed language lookup is ignored and leaves EN.
		try {
			languageDetected = docDetectedLanguageOrEn(docId);
		} catch (Exception e) {
			// keep EN
		}

		// Only French and Spanish get a locale of their own for the readability messages; every
		// other language uses the JVM default locale.
		Locale locale = (languageDetected.equalsIgnoreCase(Languages.FRENCH.toString())
				|| languageDetected.equalsIgnoreCase(Languages.SPANISH.toString()))
						? (new Locale.Builder().setLanguage(languageDetected).build())
						: Locale.getDefault();

		return createDocxWithAnnotations(docFile, paras, dictionary, categoryAsCommentAuthor, locale, languageDetected, vtDocument);
	}
	
	
	public static File createDocxWithAnnotationsForAcronyms(ReportContext reportContext, VTDocument vtDocument, File docFile, AcronymServiceImpl acronymService, TermListManager manager, boolean inconsistentEnabled)
			throws GeneralAnnotatedDocException {
		// Boolean.parseBoolean gives false for a missing parameter, so all acronyms are reported
		// unless the request asks otherwise.
		boolean onlyAcronymsWithIssues = Boolean.parseBoolean(reportContext.getParameter("onlyAcronymsWithIssues"));
		
		AcronymExtractor extractor = acronymService.getExtractor(vtDocument.getFolderId(), vtDocument.getId(), manager);
		
		// Either list comes from the same extractor, which is also used later to look up
		// definitions for the comments.
		List<Acronym> acronyms = onlyAcronymsWithIssues 
				? extractor.getAcronymsWithIssuesForReport(inconsistentEnabled) 
				: extractor.getAcronymsForReport(inconsistentEnabled);
				
		return createDocxWithAnnotationsForAcronymsFromExtraction(vtDocument, docFile, acronyms, extractor);
	}
	
	public static File createDocxWithAnnotationsForAcronymsFromSavedReport(NextgenDocument nextgenDocument, File docFile, NextgenAcronymReport savedReport)
			throws GeneralAnnotatedDocException {
		List<AcronymTableRow> acronymRows = savedReport.getAcronymResults().getAcronyms();
		
		return createDocxWithAnnotationsForAcronymsFromSavedData(nextgenDocument, docFile, acronymRows);
	}

    /**
     * Annotates one occurrence per extracted acronym; each acronym carries its own ParagraphInfo
     * and its position within that paragraph.
     */
    private static File createDocxWithAnnotationsForAcronymsFromExtraction(VTDocument vtDocument, File docFile, List<Acronym> acronyms, AcronymExtractor extractor)
			throws GeneralAnnotatedDocException {
		WordprocessingMLPackage wordMLPackage;
		final List<String> unsuitableParagraphs = new ArrayList<>();

		try {
			wordMLPackage = Docx4J.load(docFile);
			Comments comments = initCommentsPart(wordMLPackage);		
			final List<Object> allParas = getAllParagraphs(vtDocument, wordMLPackage);

			for (int i = 0; i < acronyms.size(); i++) {
				Acronym acronym = acronyms.get(i);
				ParagraphInfo pi = acronym.getParagraphInfo();
				// The acronym's paragraph info is reset to its raw paragraph text with no tags, so
				// symbol removal adjusts only the text; this change stays on the Acronym object
				// after the call.
				pi.plainTextParagraph = pi.paragraph;
				pi.startTags = new TermInstanceMap[0];
				removeSymbol(pi);
				String analysisParaText = removeTrailingWhitespace(pi.plainTextParagraph);
				// One-based index, as in the analysis path; which elements the list holds depends
				// on the document's analysis version.
				Object para = allParas.get(acronym.getParagraphInfo().getParagraphIndex()-1);
				if (!(para instanceof Tr)) {
					P docPara = (P)para;
					preprocessDocParagraph(docPara);
					final Optional<AnalysisTextAlignment> alignment = alignWithAnalysisText(docPara, analysisParaText);
					if (alignment.isEmpty()) {
						addUnsuitableParagraph(vtDocument, docPara, analysisParaText, unsuitableParagraphs, i);
					} else {
						String searchText = acronym.getAcronym();
						// The extractor's paragraph start is used directly as the analysed index;
						// no text search is done here, unlike the saved-report path.
						int searchTextIndex = acronym.getParagraphStart();
					    placeComment(docPara, alignment.get(), searchText, searchTextIndex, createAcronymAnnotationCommentFromExtraction(comments, extractor, acronym));
					}
				}
			}
		} catch(DocumentAnnotationException e) {
			log.error(e.getMessage(), e);
			throw new DocumentAnnotationException(e.getMessage());
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			throw new DocumentParseException();
		}finally {
			if (!unsuitableParagraphs.isEmpty()) {
				unsuitableParagraphs.forEach(log::info);
			}
		}

		try {
			wordMLPackage.save(docFile);
		} catch (Docx4JException e) {
			log.error(e.getMessage(), e);
			throw new GeneralAnnotatedDocException();
		}
		return docFile;
	}
	
	/**
	 * Rebuilds paragraph information from saved report rows, so no analysis objects are needed;
	 * all body paragraphs are used whatever the analysis version.
	 */
	private static File createDocxWithAnnotationsForAcronymsFromSavedData(NextgenDocument nextgenDocument, File docFile, List<AcronymTableRow> acronymRows)
			throws GeneralAnnotatedDocException {
		final List<String> unsuitableParagraphs = new ArrayList<>();
		WordprocessingMLPackage wordMLPackage;

		try {
			wordMLPackage = Docx4J.load(docFile);
			Comments comments = initCommentsPart(wordMLPackage);		
			final List<Object> allParas = getAllElementsFromObject(wordMLPackage.getMainDocumentPart(), P.class);

			// Built once up front, so rows whose own definition is missing can quote the
			// definition found on another row of the same acronym.
			final Map<String, String> definitionsByAcronym = definitionsByAcronym(acronymRows);
			
			for (int i = 0; i < acronymRows.size(); i++) {
				AcronymTableRow acronymRow = acronymRows.get(i);
				// A fresh ParagraphInfo with empty tags is enough, because only its text and
				// section number take part in alignment.
				ParagraphInfo pi = new ParagraphInfo();
				pi.paragraph = acronymRow.getTextParagraph();
				pi.plainTextParagraph = acronymRow.getPlainTextParagraph();
				pi.sectionNumber = acronymRow.getSectionNumber();
				pi.startTags = new TermInstanceMap[0];
				removeSymbol(pi);
				String analysisParaText = removeTrailingWhitespace(pi.plainTextParagraph);
				Object para = allParas.get(acronymRow.getParagraphIndex()-1);
				if (!(para instanceof Tr)) {
					P docPara = (P)para;
					preprocessDocParagraph(docPara);
					final Optional<AnalysisTextAlignment> alignment = alignWithAnalysisText(docPara, analysisParaText);
					if (alignment.isEmpty()) {
						addUnsuitableParagraphNextgen(nextgenDocument, docPara, analysisParaText, unsuitableParagraphs, i);
					} else {
						String searchText = acronymRow.savedRowSearchText();
						// The position is found by searching the text after symbol removal; a row
						// whose search text is not found there is skipped without a comment.
						int searchTextIndex = AcronymLocator.indexIn(pi.plainTextParagraph, searchText);
						if (searchTextIndex != -1) {
							placeComment(docPara, alignment.get(), searchText, searchTextIndex, createAcronymAnnotationCommentFromSavedData(comments, acronymRow, definitionsByAcronym.get(acronymRow.getName())));
						}
					}
				}
			}
		} catch(DocumentAnnotationException e) {
			log.error(e.getMessage(), e);
			throw new DocumentAnnotationException(e.getMessage());
		}catch(Exception e) {
			log.error(e.getMessage(), e);
			throw new DocumentParseException();
		}finally {
			if (!unsuitableParagraphs.isEmpty()) {
				unsuitableParagraphs.forEach(log::info);
			}
		}

		try {
			wordMLPackage.save(docFile);
		} catch (Docx4JException e) {
			log.error(e.getMessage(), e);
			throw new GeneralAnnotatedDocException();
		}

		return docFile;
	}

	private static String removeTrailingWhitespace(String plainTextParagraph) {
		return plainTextParagraph.replaceAll(TRAILING_WHITESPACE_REGEX, "");
	}

	/**
	 * Diagnostic only: records the row index i when the normalised document text still differs
	 * from the analysed text, using the same normalisation as addUnsuitableParagraph.
	 */
	private static void addUnsuitableParagraphNextgen(NextgenDocument nextgenDocument, P docPara,
			String analysisParaText, List<String> unsuitableParagraphs, int i) {
		String docText = getText(docPara,false).replace("\u2019", "'").replaceAll("\\s$", "").replace("\\|", ""); //Mimic symbol removal from ParaInfo
		// The filtered text ends with a space after each kept word; the trim in the comparison
		// below removes it.
		docText = removeLongCharacterStrings(docText, 500);
		if (!docText.trim().equals(analysisParaText.trim())) {
			unsuitableParagraphs.add(nextgenDocument.getName() + " unsuitable paragraph, doc index " + i);
		}
	}

	/**
	 * Lists each form with its count. Example: forms API×3 and Api×1 give the INCONSISTENT status
	 * followed by ': API ×3, Api ×1'; null forms give the status followed by ': ' alone.
	 */
	private static String inconsistentFormsComment(List<AcronymFormCount> forms) {
		String formCounts = Optional.ofNullable(forms).orElse(List.of()).stream()
				.map(form -> form.form() + " ×" + form.count())
				.collect(Collectors.joining(", "));
		return AcronymStates.INCONSISTENT.getStatus() + ": " + formCounts;
	}

	/**
	 * The first non-null plain definition per acronym name wins, in row order, because of
	 * putIfAbsent. Example: rows API with no definition and API with 'Application Programming
	 * Interface' map API to the second row's text.
	 */
	private static Map<String, String> definitionsByAcronym(List<AcronymTableRow> acronymRows) {
		Map<String, String> definitions = new HashMap<>();
		acronymRows.stream()
				.filter(row -> row.plainDefinition() != null)
				.forEach(row -> definitions.putIfAbsent(row.getName(), row.plainDefinition()));
		return definitions;
	}
	
	/**
	 * Chooses author and text by issue. The lead of an inconsistent group returns at once;
	 * otherwise each later check overrides the earlier ones, so conflicting definitions beat a
	 * repeated definition, which beats use before definition, which beats plain defined or
	 * undefined.
	 */
	private static CommentInfo createAcronymAnnotationCommentFromExtraction(
			Comments comments, AcronymExtractor extractor, Acronym acronym) {
		if (acronym.isInconsistentLead()) {
			return CommentInfo.createComment(comments, INCONSISTENT_FORM_ISSUE,
					inconsistentFormsComment(acronym.getInconsistentGroup().forms()));
		}

		String commentAuthor;
		String commentTxt;
		
		if (acronym.isDefined()) {
			commentAuthor = "Acronym Defined";
			commentTxt = String.format(COMMENT_FORMAT , acronym.getAcronym(), acronym.getDefinition().getContent());
		} else {
			commentAuthor = "Issue: No Definition Found";
			commentTxt = String.format("The acronym '%s' is not defined in this document", acronym.getAcronym());
		}
		
		// Relies on the extractor returning at least one definition for the acronym; the first one
		// is quoted as the later definition.
		if (acronym.isUsedBeforeDefinition()) {
			List<Definition> definitions = extractor.getDefinitionsForAcronym(acronym);
			commentAuthor = USER_BEFORE_DEFINITION_ISSUE;
			commentTxt = String.format(USER_BEFORE_DEFINITION, definitions.get(0).getContent());
		}
		
		// Also flagged when the acronym has a later definition, unless it has repeated
		// definitions, which the next check handles.
		if (acronym.getDefinedAfterUse() != null && !acronym.hasRepeatedDefinitions()) {
			List<Definition> definitions = extractor.getDefinitionsForAcronym(acronym);
			commentAuthor = USER_BEFORE_DEFINITION_ISSUE;
			commentTxt = String.format(USER_BEFORE_DEFINITION, definitions.get(0).getContent());
		}
		
		if (acronym.hasRepeatedDefinitions()) {
			commentAuthor = "Issue: Repeated Definition";
			commentTxt = String.format("The acronym '%s' is already defined in the document. Remove this definition", acronym.getAcronym());
		}
		
		// Every definition is quoted and joined by commas, for example 'Alpha', 'Beta'.
		if (acronym.hasMultipleDefinitions()) {
			List<Definition> definitions = extractor.getDefinitionsForAcronym(acronym);
			commentAuthor = "Issue: Conflicting Definition";
			commentTxt = String.format("This acronym has conflicting definitions. It is defined as : %s. Choose one of the definitions and update the document. Ensure the acronym is defined only once, where it is first used.", definitions.stream().map(d -> String.format("'%s'", d.getContent())).collect(Collectors.joining(", ")));
		}		

		return CommentInfo.createComment(comments, commentAuthor, commentTxt);
	}
	
	/**
	 * Rebuilds the comment from the saved status text; an unknown status falls to a neutral
	 * 'Acronym' author with the definition or a placeholder.
	 */
	private static CommentInfo createAcronymAnnotationCommentFromSavedData(
			Comments comments, AcronymTableRow acronymRow, String definitionElsewhere) {
		String status = acronymRow.getStatus();
		String acronymName = acronymRow.getName();
		// The row's own definition wins, then the one collected from another row with the same
		// name; both may be null, which the cases below replace with text.
		String definition = Optional.ofNullable(acronymRow.plainDefinition()).orElse(definitionElsewhere);
		
		// Inconsistent rows return before the status switch, whatever their status text.
		if (acronymRow.isInconsistentRow()) {
			return CommentInfo.createComment(comments, INCONSISTENT_FORM_ISSUE, inconsistentFormsComment(acronymRow.getForms()));
		}

		String commentAuthor;
		String commentTxt;

		// Matches the exact status strings stored in the saved report, including the check mark
		// used for a defined acronym.
		switch (status) {
			case "✔":
				commentAuthor = "Acronym Defined";	
				commentTxt = String.format(COMMENT_FORMAT, acronymName, definition != null ? definition : "");
				break;

			case "Not defined":
				commentAuthor = "Issue: No Definition Found";
				commentTxt = String.format("The acronym '%s' is not defined in this document", acronymName);
				break;

			case "Used before definition":
				commentAuthor = USER_BEFORE_DEFINITION_ISSUE;
				commentTxt = String.format(USER_BEFORE_DEFINITION, definition != null ? definition : "");
				break;

			case "Repeated definition":
				commentAuthor = "Issue: Repeated Definition";
				commentTxt = String.format("The acronym '%s' is already defined in the document. Remove this definition", acronymName);
				break;

			case "Conflicting definitions":
				commentAuthor = "Issue: Conflicting Definition";
				// The saved row gives no list of definitions, so unlike the extraction path none
				// are quoted.
				commentTxt = "This acronym has conflicting definitions. Choose one of the definitions and update the document. Ensure the acronym is defined only once, where it is first used.";
				break;

			default:
				commentAuthor = "Acronym";
				commentTxt = String.format(COMMENT_FORMAT, acronymName, definition != null ? definition : "No definition available");
		}

		return CommentInfo.createComment(comments, commentAuthor, commentTxt);
	}


    /**
     * Only logs; the caller has already skipped the paragraph. A null document is allowed and
     * leaves the name out of the message.
     */
    private static void addUnsuitableParagraph(VTDocument vtDocument, P docPara, String analysisParaText, List<String> unsuitableParagraphs, int i) {
        String docText = getText(docPara,false).replace("’", "'").replaceAll("\\s$", "").replace("\\|", ""); //Mimic symbol removal from ParaInfo
        docText = removeLongCharacterStrings(docText, 500); // Mimic analyser avoidance of long character strings
        // Both sides are trimmed, so leading space and the trailing space left by word filtering
        // never count as a mismatch.
        if (!docText.trim().equals(analysisParaText.trim())) {
            if (vtDocument != null) {
                unsuitableParagraphs.add(vtDocument.getName() + " unsuitable paragraph, doc index "+ i);
            } else {
                unsuitableParagraphs.add("unsuitable paragraph, doc index "+ i);
            }
        }
    }

	/**
	 * Lists paragraphs in document order, including those inside text boxes, content controls and
	 * tracked insertions. A null document, or an analysis version at or above 4.04, gives
	 * paragraphs only; older versions also include table rows, which callers skip when an index
	 * lands on one.
	 */
	@NotNull
	private static List<Object> getAllParagraphs(VTDocument vtDocument, WordprocessingMLPackage wordMLPackage) throws DocumentParseException {
		List<Object> allParas;
		if (vtDocument == null) {
			allParas = getAllElementsFromObject(wordMLPackage.getMainDocumentPart(), P.class);
		} else if (CommonUtils.compareVersions(vtDocument.getAnalysisVersion(), "4.04") >= 0) {
			allParas = getAllElementsFromObject(wordMLPackage.getMainDocumentPart(), P.class);
		} else {
			allParas = getAllElementsFromObject(wordMLPackage.getMainDocumentPart(), P.class, Tr.class);
		}

		// An empty body counts as unparseable, so callers never index into an empty list.
		if (allParas.isEmpty()) {
			throw new DocumentParseException();
		}
		return allParas;
	}

	
	/**
	 * Inverse of removeSymbolFromParagraphText: prefixes the symbol and a space and shifts every
	 * tag by the symbol length plus one. Example: symbol '1.2' moves a tag at 0..3 to 4..7.
	 */
	public static void appendSymbolToParagraphText(ParagraphInfo paragraphInfo, String symbol) {
		paragraphInfo.paragraph = symbol + " " + paragraphInfo.paragraph;
		paragraphInfo.plainTextParagraph = symbol + " " + paragraphInfo.plainTextParagraph;
		for(int i = 0; i < paragraphInfo.startTags.length; i++) {
			if (paragraphInfo.startTags[i] != null) {
				int symbolLength = symbol.length();
				symbolLength = symbolLength + 1;
				paragraphInfo.startTags[i].start = paragraphInfo.startTags[i].start + symbolLength;
				paragraphInfo.startTags[i].end = paragraphInfo.startTags[i].end + symbolLength;
			}
		}
	}


	/**
	 * Tag offsets shift by the number of characters removed from paragraph. Example: '3.1 Scope'
	 * with a tag at 4..8 becomes 'Scope' with the tag at 0..4.
	 */
	public static void removeSymbolFromParagraphText(ParagraphInfo paragraphInfo, String symbol) {
		String paraText = removeSymbolFromTextPlusSpaces(paragraphInfo.paragraph, symbol);
		String plainTextPara = removeSymbolFromTextPlusSpaces(paragraphInfo.plainTextParagraph, symbol);		
		int charactersRemoved = paragraphInfo.paragraph.length() - paraText.length();
		paragraphInfo.paragraph = paraText;
		paragraphInfo.plainTextParagraph = plainTextPara;
		for(int i = 0; i < paragraphInfo.startTags.length; i++) {
			if (paragraphInfo.startTags[i] != null) {
				int updatedStart = paragraphInfo.startTags[i].start - charactersRemoved;
				int updatedEnd = paragraphInfo.startTags[i].end - charactersRemoved;
				// A tag that started inside the removed prefix is clamped to start 0, and its end
				// is set to 0 too.
				paragraphInfo.startTags[i].start = Math.max(updatedStart, 0);
				paragraphInfo.startTags[i].end = (updatedStart < 0 ? 0 : updatedEnd);
			}
		}
	}
 
	
	/**
	 * Drops the symbol plus the one character after it, then any further leading whitespace.
	 * Example: '3.1  Scope' becomes 'Scope'. removeSymbol calls this only when the plain text
	 * starts with the symbol and is longer than it.
	 */
	private static String removeSymbolFromTextPlusSpaces(String sentence, String symbol) {
		return sentence.substring(symbol.length()+1).replaceAll("^\\s+", "");
	}

	/**
	 * Aligns the text of a document paragraph with its analysed plain-text paragraph, either exactly or by
	 * skipping non-breaking hyphens that only appear in the document text.
	 */
	static Optional<AnalysisTextAlignment> alignWithAnalysisText(P docPara, String analysisText) {
		// Both sides are trimmed, so leading and trailing whitespace never causes a mismatch.
		String docText = comparableDocText(docPara);
		String trimmedAnalysisText = analysisText.trim();
		// An exact match lets analysed indices be used unchanged in the document text.
		if (matchesAnalysisText(docText, trimmedAnalysisText)) {
			return Optional.of(AnalysisTextAlignment.exact());
		}

		// Otherwise tries an alignment that steps over non-breaking hyphens present only in the
		// document text; an empty result means the caller skips the paragraph.
		return AnalysisTextAlignment.skippingDocOnly(NON_BREAKING_HYPHEN, docText, trimmedAnalysisText);
	}

	/**
	 * A document non-breaking hyphen may appear as a plain '-' in the analysed text; the second
	 * comparison covers that, and since the replacement keeps the length, indices still map one to
	 * one.
	 */
	private static boolean matchesAnalysisText(String docText, String analysisText) {
		return docText.equals(analysisText) || withPlainHyphens(docText).equals(analysisText);
	}

	/**
	 * Normalises a paragraph's text for comparison with the analysed plain-text paragraph.
	 */
	private static String comparableDocText(P docPara) {
		// Curly single quotes become straight ones, one trailing whitespace character is dropped
		// and no-break spaces become spaces, all before the final trim.
		return getText(docPara, false)
				.replaceAll("[\\u2018\\u2019]", "'")
				.replaceAll("\\s$", "")
				.replaceAll(Character.toString('\u00A0'), " ")
				.trim();
	}

	/**
	 * Prepares a paragraph for comment placement.
	 *
	 * Non-breaking hyphen elements of each run are inlined into its text.
	 *
	 * If the first run with non-whitespace text starts with whitespace, that run is split in two: the
	 * original keeps the leading whitespace and a copy placed after it holds the rest of the text.
	 *
	 * @return whether a run was split
	 */
	private static boolean preprocessDocParagraph(P docPara) {
		// Only runs of this paragraph are taken, not runs of paragraphs nested inside it.
		List<R> runs = getAllElementFromObject(true, docPara, R.class);
		// Inlining comes first, so the hyphens are part of the text read below and the run lengths
		// agree with the comparable text.
		runs.forEach(DocxUtils::inlineNoBreakHyphens);
		// Runs with whitespace-only text are passed over; the loop stops at the first run with
		// other text, whether or not that run gets split.
		R splitHere = null;
		// split point will be a first run:
		ID: for (R r : runs) {
			// that has some non-whitespace text,
			String rt = getText(r, false);
			if (rt.trim().isEmpty()) {
				continue ID;
			}
			// and where the text has leading whitespace that should be stripped from Runs,
			if (rt.replaceAll("^\\s*", "").length() < rt.length()) {
				splitHere = r;
			}
			// (only considering first Run with any text)
			break ID;
		}
		// Example: a first text run '  Hello' becomes a run holding '  ' followed by a copy
		// holding 'Hello'. The whitespace run then counts as length zero in mapRunLengths, so
		// analysed index 0 maps to the start of the copy.
		if (splitHere != null) {
			R newRun = XmlUtils.deepCopy(splitHere);
			// The text is read with leading tabs stripped and trailing tabs removed, so the split
			// point counts only the characters inside the Text elements.
			String originalText = getText(splitHere, true).replaceAll("\\t*+$", "");
			// The run was chosen because its trimmed text is not empty, so this find always
			// succeeds.
			Matcher search = Pattern.compile("[^\\s]").matcher(originalText);
			search.find();
			int nonWhitespace = search.start();
			Optional<Text> existingTextOptional = getAllElementFromObject(splitHere, Text.class).stream().findFirst();
			if (existingTextOptional.isPresent()) {
				Text existingText = existingTextOptional.get();
				// Only the first Text element of each run is rewritten.
				existingText.setValue(originalText.substring(0, nonWhitespace));
				existingText.setSpace(PRESERVE);
			}
			// Tabs after the text leave the whitespace run and tabs before the text leave the
			// copy, so each tab ends up in only one of the two runs.
			removeRunTrailingTabs(splitHere);
			removeRunLeadingTabs(newRun);
			Optional<Text> newTextOptional = getAllElementFromObject(newRun, Text.class).stream().findFirst();
			if (newTextOptional.isPresent()) {
				Text newText = newTextOptional.get();
				newText.setValue(originalText.substring(nonWhitespace));
				newText.setSpace(PRESERVE);
			}
			// The copy goes right after the original run, or right after the wrapper that holds
			// it.
			docPara.getContent().add(getRunIndexInParagraph(docPara, splitHere) + 1, newRun);
			return true;
		}
		return false;
	}

	/**
	 * Keys are cumulative lengths at each run's end, so a text index belongs to the run with the
	 * smallest key above it. A zero-length run repeats the previous total and, through
	 * putIfAbsent, is not mapped unless it comes first. Example: lengths 6 and 5 give keys 6 and
	 * 11.
	 */
	private static TreeMap<Integer, R> mapTextIndexToRun(LinkedHashMap<R, Integer> runLengths) {
		AtomicInteger accumulatedRunLength = new AtomicInteger(0);
		TreeMap<Integer, R> runAccums = new TreeMap<>();
		runLengths.forEach((k,v)-> runAccums.putIfAbsent(accumulatedRunLength.addAndGet(v), k));
		return runAccums;
	}

	/**
	 * Runs before the first non-whitespace text get length 0 and are read with leading tabs
	 * stripped; every later run is recorded with its full text length, spaces and tabs included.
	 */
	private static LinkedHashMap<R, Integer> mapRunLengths(List<R> runs) {
		LinkedHashMap<R, Integer> runLengths = new LinkedHashMap<>();
		int textLen = 0;
		for (R r : runs) {
			String rt = getText(r, textLen == 0);
			textLen += rt.trim().length(); // allow accum length to consistently reference lengths "stripped" of leading whitespace
			runLengths.put(r, textLen == 0 ? 0 : rt.length());
		}
		return runLengths;
	}
	
	/**
	 * True when the child's span lies inside the parent's, with x as start and y as end, both
	 * inclusive.
	 */
	private static boolean isPointWithinPoint(Point child, Point parent) {
		return (parent.x <= child.x && parent.y >= child.y);
	}

	/**
	 * Returns the paragraph content index of the run, either directly or through a wrapper such as
	 * an insertion or smart tag, and -1 when it is not found. Inserting at a wrapper's index
	 * places new elements next to the wrapper, not inside it.
	 */
	private static int getRunIndexInParagraph(P paragraph, R run) {
		int index = paragraph.getContent().indexOf(run);
		if(index == -1) { //if run cannot be found in the paragraphs children's, check the children of the children, because the run could be contained in a `w:ins`, `w:smartTag` etc element
			int count = 0;
			for(Object child : paragraph.getContent()) {
				child = XmlUtils.unwrap(child);
				if(!(child instanceof R)) {
					List<R> subRuns = DocxUtils.getAllElementFromObject(child, R.class);
					if(subRuns.contains(run)) {
						index = count;
						break;
					} 
				}
				count++;
			}
		}
		return index;
	}

	/**
	 * Orders the paragraph's tags by start and merges touching ones; tags that share a start
	 * overwrite each other in the map, so only the last of them is kept.
	 */
	private static List<TermInstanceMap> getNormalizedTerms(ParagraphInfo pi, Map<String, DictionaryTerm> dictionary){
		List<TermInstanceMap> terms =  new ArrayList<>();
		TreeMap<Integer, TermInstanceMap> orderedTerms = new TreeMap<>();
		for(int x = 0; x < pi.startTags.length; x++) {
			if(pi.startTags[x] != null) {
				orderedTerms.put(pi.startTags[x].start, pi.startTags[x]);
			}
		}

		List<TermInstanceMap> contiguousTerms = new ArrayList<>();  //List of terms where the start index of the next term is 1 starting at the end index of the last term
		// The start point (-2,-2) contains no real term and its end plus one is -1, so the first
		// term is never treated as nested or touching.
		Point previousPoint = new Point(-2, -2);
		TermInstanceMap previousTerm = null;
		for(TermInstanceMap thisTerm : orderedTerms.values()) { //For each term
			Point thisPoint = new Point(thisTerm.start, thisTerm.end); //get its start and end tags
			// A term nested in the previous kept term is still commented, but it neither becomes
			// the new reference nor joins a group of touching terms.
			boolean overlaps = isPointWithinPoint(thisPoint, previousPoint); 
			if(!overlaps) { //Check to see if it is entirely within the previous term
				terms.add(thisTerm);//If not, add it (as the previous term does not overlap it)
				// Touching means the term starts right after the previous one's inclusive end.
				// Example: 0..4 then 5..9 touch; 0..4 then 6..9 do not, which closes the current
				// group and merges it.
				if(previousPoint.y+1 == thisTerm.start) { //if its start is 1 greater than the end index of the previous term
					if(contiguousTerms.isEmpty()) { 
						contiguousTerms.add(previousTerm); //add the last term into the list of contiguous terms
					}
					contiguousTerms.add(thisTerm); //and add this one in too as well as the last one
				} else { //otherwise:
					if (dictionary != null) normalizeDictionaryContiguousTerms(terms, contiguousTerms);				//call the proper method
					else normalizeLongSentence(terms, contiguousTerms);
				}

				//Repeat this whole process with this term as the previous term
				previousPoint = thisPoint;
				previousTerm = thisTerm;
			} else {
				terms.add(thisTerm);
			}
		}
		// Merges a group still open after the last term.
		if (dictionary != null) normalizeDictionaryContiguousTerms(terms, contiguousTerms);				//Call the proper normalization method for the end 
		else normalizeLongSentence(terms, contiguousTerms);

		return terms;
	}

	/**
	 * Merges contiguous dictionary terms into the first of them: the others are removed from the terms, recorded
	 * as its overlapping terms, and its end is extended to the end of the last one.
	 */
	private static void normalizeDictionaryContiguousTerms(List<TermInstanceMap> terms, List<TermInstanceMap> contiguousTerms) {
		// Example: touching terms A 0..4, B 5..9 and C 10..12 leave A covering 0..12 with B and C
		// recorded as its overlapping terms, and B and C removed from the list.
		if(!contiguousTerms.isEmpty()) {
			TermInstanceMap firstTerm = null;
			for(int i = 0; i < contiguousTerms.size(); i++) {
				TermInstanceMap t = contiguousTerms.get(i);
				if(firstTerm == null) {
					firstTerm = t;
				} else {
					terms.remove(t);
					firstTerm.overlappingTerms.add(t.fullText);
					if(i == contiguousTerms.size()-1) {
						firstTerm.end = t.end;
					}
				}
			}
			contiguousTerms.clear();
		}
	}
	
	/**
	 * Plain-language variant: only long and very long sentence tags in a touching group are merged
	 * into the first such tag, extending its end; other tags in the group stay separate.
	 */
	private static void normalizeLongSentence(List<TermInstanceMap> terms, List<TermInstanceMap> contiguousTerms) {
		if (!contiguousTerms.isEmpty()) {
			TermInstanceMap sentence = null;
			for(TermInstanceMap t : contiguousTerms) {
				if ((t.colour.equals(Issue.LONG_SENTENCE.toString()) || t.colour.equals(Issue.VERY_LONG_SENTENCE.toString()))) {
					if (sentence == null) sentence = t;
					else {
						sentence.end = t.end;
						terms.remove(t);
					}
				}
			}

			contiguousTerms.clear();
		}
	}

	/**
	 * Creates the comments part when the document has none, and replaces unreadable or empty
	 * content with a new Comments root; the returned object is handed to CommentInfo.createComment
	 * for every comment.
	 */
	private static Comments initCommentsPart(WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		Comments comments;
		CommentsPart cp = wordMLPackage.getMainDocumentPart().getCommentsPart();
		if (cp == null) {
			cp = new CommentsPart();
			wordMLPackage.getMainDocumentPart().addTargetPart(cp);
		}
		comments = null;
		try {
			comments = cp.getContents();
		} catch (Docx4JException e1) {
			log.debug("Error getting comments contents", e1);
		}
		if (comments == null) {
			comments = factory.createComments();
			cp.setJaxbElement(comments);
		}
		return comments;
	}	

	static Pattern leadingTabsRegex = Pattern.compile("\\G\\t");
	public static int getLeadingTabs(String text) {
		return countMatches(text, leadingTabsRegex);
	}
	
	/**
	 * Counts non-overlapping matches by repeated find.
	 */
	private static int countMatches(String text, Pattern regex) {
		int count = 0;
		Matcher itemMatch = regex.matcher(text);
		while (itemMatch.find()) {
			count++;
		}
		return count;
	}

	/**
	 * Collects elements whose class is exactly toSearch (subclasses do not count), in document
	 * order, descending through content, pictures, VML shapes, text boxes, content controls and
	 * tracked insertions and deletions. A matching element is returned without searching inside
	 * it.
	 */
	public static <T> List<T> getElementSkipNestedRoot(Object root, Object obj, Class<T> toSearch){
	    List<T> result = new ArrayList<>();
	    if (obj instanceof JAXBElement) obj = ((JAXBElement<?>)obj).getValue(); //unwrap jaxelement
	    List<?> children = null;
	    // With a root given, any other element of the root's class is not entered, so for a
	    // paragraph root the paragraphs nested inside it are left out.
	    if ((root == null || obj.getClass() != root.getClass() || obj == root) ) {
	    	if (obj.getClass().equals(toSearch))
	    		result.add((T) obj); 
	    	else if(obj instanceof ContentAccessor)
	            children = ((ContentAccessor) obj).getContent();
	        else if (obj instanceof Pict)
	        	children = ((Pict)obj).getAnyAndAny();
	        else if(obj instanceof VmlShapeElements)
	            children = ((VmlShapeElements) obj).getEGShapeElements();
	        else if(obj instanceof CTTextbox && ((CTTextbox) obj).getTxbxContent()!=null)
	            children = ((CTTextbox) obj).getTxbxContent().getContent();
	        else if(obj instanceof SdtElement && ((SdtElement) obj).getSdtContent() != null)
	            children = ((SdtElement) obj).getSdtContent().getContent();
	        else if(obj instanceof RunIns)
	            children = ((RunIns) obj).getCustomXmlOrSmartTagOrSdt();
	        else if(obj instanceof RunDel)
	            children = ((RunDel) obj).getCustomXmlOrSmartTagOrSdt();
	    }
	    if (children != null) {
	        for (Object child : children) {
	            result.addAll(getElementSkipNestedRoot(root, child, toSearch));
	        }
	    }
	    return result;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> getAllElementFromObject(boolean skipNestedRootType, Object obj, Class<T> toSearch) {
		return getElementSkipNestedRoot(skipNestedRootType ? obj : null, obj, toSearch);
	}
	
	public static <T> List<T> getAllElementFromObject(Object obj, Class<T> toSearch) {
		return getAllElementFromObject(false, obj, toSearch);
	}

	
	public static List<Object> getAllElementsFromObject(Object obj, Class<?>... toSearch){
		return getAllElementsFromObject(false, obj, toSearch);
	}

	public static List<Object> getAllElementsFromObject(boolean skipNestedRootType, Object obj, Class<?>... toSearch){
		return getElementsSkipNestedRoot(skipNestedRootType ? obj : null, obj, toSearch);
	}
	
	/**
	 * Unlike getElementSkipNestedRoot, this matches any of several classes, also enters
	 * AlternateContent fallbacks, keeps searching inside a matching element, and adds that element
	 * after its matching descendants.
	 */
	public static List<Object> getElementsSkipNestedRoot(Object root, Object obj, Class<?>... toSearch){
		List<Object> result = new ArrayList<>();
		if (root == null || obj.getClass() != root.getClass() || obj == root) {
			String qname = "";
			if(obj instanceof JAXBElement) {
				qname = ((JAXBElement<?>) obj).getName().getLocalPart();
				obj = ((JAXBElement<?>)obj).getValue(); //unwrap jaxelement
			}
			// Field instruction text is never collected, so field codes do not appear in extracted
			// paragraph text.
			if (qname.equals("instrText")) return result;
			
			List<?> children = getChildElementsFromObject(obj);
			if (children != null) {
				for (Object child : children) {
					result.addAll(getElementsSkipNestedRoot(root, child, toSearch));
				}
			}
			
			if (Arrays.asList(toSearch).contains(obj.getClass())) {
				result.add(obj);
			}

		}
		return result;
	}

	/**
	 * Returns the outermost matches on each branch: once an element other than root matches, its
	 * subtree is not searched.
	 */
	public static List<Object> getFirstElementsFound(Object root, Object obj, Class<?>... toSearch){
		List<Object> result = new ArrayList<>();
		String qname = "";
		if (obj instanceof JAXBElement) {
			qname = ((JAXBElement<?>) obj).getName().getLocalPart();
			obj = ((JAXBElement<?>)obj).getValue(); //unwrap jaxelement
		}
		if (qname.equals("instrText")) return result;
		
		if (obj != root && Arrays.asList(toSearch).contains(obj.getClass())) {
			result.add(obj);
			return result;
		}
		List<?> children = getChildElementsFromObject(obj);

		if (children != null) {
			for (Object child : children) {
				result.addAll(getFirstElementsFound(root, child, toSearch));
			}
		}
		
		return result;
	}

	@Nullable
	private static List<?> getChildElementsFromObject(Object obj) {
		if (obj instanceof ContentAccessor)
			return ((ContentAccessor) obj).getContent();
		else if (obj instanceof AlternateContent)
			return ((AlternateContent) obj).getFallback().getAny();
		else if (obj instanceof Pict)
			return ((Pict)obj).getAnyAndAny();
		else if (obj instanceof VmlShapeElements)
			return ((VmlShapeElements) obj).getEGShapeElements();
		else if (obj instanceof CTTextbox && ((CTTextbox) obj).getTxbxContent()!=null)
			return ((CTTextbox) obj).getTxbxContent().getContent();
		else if (obj instanceof SdtElement && ((SdtElement) obj).getSdtContent() != null)
			return ((SdtElement) obj).getSdtContent().getContent();
		else if (obj instanceof RunIns)
			return ((RunIns) obj).getCustomXmlOrSmartTagOrSdt(); //CustomXmlRun, SmartTagRun, SdtRun, R
		else if (obj instanceof RunDel)
			return ((RunDel) obj).getCustomXmlOrSmartTagOrSdt();
		return null;
	}

	public static String getText(Object parent) {
		return getText(parent, true); //default to stripping leading tabs
	}

	/**
	 * Extracts the text of an element from its descendant <code>Text</code>, <code>Tab</code> and
	 * <code>NoBreakHyphen</code> elements, skipping nested elements of the same type as the parent.
	 *
	 * <code>Tab</code> elements are rendered as tab characters and <code>NoBreakHyphen</code> elements as
	 * U+2011 (non-breaking hyphen) characters.
	 *
	 * @param parent the object whose descendant elements are scanned
	 * @param stripLeadingTabs whether tab characters at the beginning of the text are removed
	 */
	public static String getText(Object parent, boolean stripLeadingTabs) {
		// Passing true makes parent the root, so text of nested elements of the same class, such
		// as paragraphs in a text box inside this paragraph, is not included.
		List<Object> textPieces = getAllElementsFromObject(true, parent, Text.class, R.Tab.class, R.NoBreakHyphen.class);
		String r = textPieces.stream().map(DocxUtils::textOf).collect(Collectors.joining());
        return stripLeadingTabs ? r.replaceAll(LEADING_TABS_REGEX, "") : r;
	}

	private static String textOf(Object textPiece) {
		if (textPiece instanceof Text) {
			return ((Text) textPiece).getValue();
		}
		// Anything else reaching here is a Tab, as only Text, Tab and NoBreakHyphen elements are
		// collected.
		return (textPiece instanceof R.NoBreakHyphen) ? String.valueOf(NON_BREAKING_HYPHEN) : "\t";
	}

	/**
	 * @return the supplied text with non-breaking hyphens replaced by plain hyphens
	 */
	public static String withPlainHyphens(String text) {
		// The result has the same length as the input, so positions stay valid after the
		// conversion.
		return text.replace(NON_BREAKING_HYPHEN, '-');
	}

	/**
	 * Replaces the non-breaking hyphen elements of a run with non-breaking hyphen characters, merged with the
	 * adjacent text elements into single text elements.
	 *
	 * Runs without non-breaking hyphens and runs inside tracked deletions ({@link RunDel}) are left as they are.
	 */
	private static void inlineNoBreakHyphens(R run) {
		// Returns early when nothing would change, which also keeps the run's original Text
		// elements.
		if (run.getParent() instanceof RunDel || run.getContent().stream().noneMatch(DocxUtils::isNoBreakHyphen)) {
			return;
		}
		// Example: text 'co', a NoBreakHyphen and text 'op' become one w:t holding co, U+2011, op;
		// a Tab between them would close the pending text and stay where it was.
		List<Object> inlined = new ArrayList<>();
		StringBuilder pendingText = new StringBuilder();
		for (Object child : run.getContent()) {
			if (isNoBreakHyphen(child)) {
				// fold each NoBreakHyphen in as a non-breaking hyphen character
				pendingText.append(NON_BREAKING_HYPHEN);
			} else if (isTextElement(child)) {
				// coalesce adjacent Text elements, into a single inlined Text element
				pendingText.append(((Text) XmlUtils.unwrap(child)).getValue());
			} else {
				// other elements such as Tab keep their position between the text elements
				flushPendingText(pendingText, inlined);
				inlined.add(child);
			}
		}
		// Flushes text left after the last child, then swaps the rebuilt list into the run.
		flushPendingText(pendingText, inlined);
		run.getContent().clear();
		run.getContent().addAll(inlined);
	}

	private static boolean isNoBreakHyphen(Object runChild) {
		return XmlUtils.unwrap(runChild) instanceof R.NoBreakHyphen;
	}
	
	// a wrapped w:t text element
	private static boolean isTextElement(Object runChild) {
		// Only a JAXB-wrapped Text named t counts; other wrapped Text values are kept in place as
		// they are.
		return (runChild instanceof JAXBElement<?> element)
				&& ((element.getValue() instanceof Text) && TEXT_ELEMENT_NAME.equals(element.getName().getLocalPart()));
	}

	/**
	 * Emits nothing for empty text and clears the buffer after emitting, so each flush starts a
	 * new w:t element.
	 */
	private static void flushPendingText(StringBuilder pendingText, List<Object> runContent) {
		if (pendingText.isEmpty()) {
			return;
		}
		final org.docx4j.wml.Text text = factory.createText();
		text.setValue(pendingText.toString());
		text.setSpace(PRESERVE);
		runContent.add(factory.createRT(text));
		pendingText.setLength(0);
	}

	/**
	 * Removes the tabs that come before the first text element of the run.
	 *
	 * @param run the run that will keep its remaining elements
	 * @return the number of tabs removed
	 */
	private static int removeRunLeadingTabs(R run) {
		List<Object> runPieces = getAllElementsFromObject(true, run, Text.class, R.Tab.class);
		return removeRunTabs(run, runPieces);
	}

	/**
	 * Removes the tabs that come after the last text element of the run.
	 *
	 * @param run the run that will keep its remaining elements
	 * @return the number of tabs removed
	 */
	private static int removeRunTrailingTabs(R run) {
		List<Object> runPieces = getAllElementsFromObject(true, run, Text.class, R.Tab.class);
		return removeRunTabs(run, Lists.reverse(runPieces));
	}

	/**
	 * Walks the pieces from one end and removes Tab elements until the first Text; removal acts on
	 * the JAXB-wrapped direct children of the run, matched by identity. Returns the number of Tab
	 * pieces walked.
	 */
	private static int removeRunTabs(R run, List<Object> runPieces) {
		int tabCount = 0;
		for (Object nextPiece : runPieces) {
			if (! (nextPiece instanceof R.Tab)) {
				break;
			}
			run.getContent().removeIf(obj -> obj instanceof JAXBElement && ((JAXBElement<?>) obj).getValue() == nextPiece);
			tabCount++;
		}
		return tabCount;
	}
	
	/**
	 * Maps an issue colour to the short tag used as comment author for plain-language comments;
	 * long words are not listed because they take the (LW) tag from their highlight class.
	 */
	private static final Map<String, String> plainLanguageColours;
	static {
		plainLanguageColours = Collections.unmodifiableMap(Stream.of(
				new AbstractMap.SimpleEntry<>(Issue.LONG_SENTENCE.toString(), "(L)"),
				new AbstractMap.SimpleEntry<>(Issue.VERY_LONG_SENTENCE.toString(), "(VL)"),
				new AbstractMap.SimpleEntry<>(Issue.HIDDEN_VERB.toString(), "(HV)"),
				new AbstractMap.SimpleEntry<>(Issue.PASSIVE.toString(), "(P)")
				).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));
	}

	/**
	 * Each constant's toString gives the colour string that TermInstanceMap.colour holds for that
	 * issue, which is how tags are matched to issues.
	 */
	enum Issue {
		LONG_SENTENCE {
			@Override
            public String toString() {
				return "#006699";
			}
		},
		VERY_LONG_SENTENCE {
			@Override
			public String toString() {
				return "#800080";
			}
		},
		HIDDEN_VERB {
			@Override
			public String toString() {
				return "#006600";
			}
		},
		PASSIVE {
			@Override
			public String toString() {
				return "Brown";
			}
		},
		LONG_WORD {
			@Override
			public String toString() {
				return "";
			}
		}	
	}

	/**
	 * Returns the document name as key and its folder's name as value.
	 */
	private static AbstractMap.SimpleEntry<String, String> getDocInfo(int docId) throws SQLException {
		int workspaceId = currentWorkspaceId();
		VTDocument doc = documentRepository().getDocument(workspaceId, docId);
		return new AbstractMap.SimpleEntry<>(doc.getName(), folderRepository().getFolder(workspaceId, doc.getFolderId()).getName());
	}	

	/**
	 * Splits on single spaces and rebuilds the text with a space after each kept word, so the
	 * result ends with a space whenever any word is kept.
	 */
	private static String removeLongCharacterStrings(String text, int threshold) {
		//Loop through each word of text in the document and build up the valid Content
		StringBuilder validContent = new StringBuilder();

		String[] words = text.split(" ");
		for (String word : words) {
			//Only keep words no longer than threshold that are not a run of more than 20 repeated characters
			if (word.length() <= threshold && !word.matches("(.)\\1{20,}")) {
				validContent.append(word + " ");
			}
		}
		return validContent.toString();
	}

	/**
	 * Reads the stored preferences JSON, sets categoryAsCommentAuthor to the string true or false,
	 * and writes the whole object back, keeping its other keys.
	 */
	private static void updateCategoryAsCommentAuthorPreference(ReportContext reportContext) throws UserManagementException, JSONException, SQLException {
		UserManager userManager = ApplicationContextUtils.getApplicationContext().getBean(UserManager.class);
		UserRepository userRepository = ApplicationContextUtils.getApplicationContext().getBean(UserRepository.class);

		JSONObject userPrefs = userRepository.getUserPreferences(reportContext.getUserName());
		userPrefs.put("categoryAsCommentAuthor", reportContext.getCategoryAsCommentAuthor() ? "true" : "false");
		userManager.updateUserPreferences(reportContext.getUserName(), userPrefs.toString());
	}

	/**
	 * Builds author and text for one analysis comment: without a dictionary, a plain-language
	 * comment; with one, a description of the term and of any terms merged into it.
	 */
	private static CommentInfo createAnalysisAnnotationComment(
			Comments comments, Map<String, DictionaryTerm> dictionary, TermInstanceMap nextTerm, ResourceBundle i18n,
			String languageDetected, boolean categoryAsCommentAuthor) {
		String commentAuthor = "CalviTra ";
		String commentTxt = "'" + nextTerm.fullText + "' - No description available.";
		if (dictionary == null) {
			// A non-empty highlight class marks a long word; otherwise the author is the tag for
			// the term's colour, which is null for colours not in plainLanguageColours.
			commentAuthor = nextTerm.highlightClass != null && !"".equals(nextTerm.highlightClass) ? ("(LW)") : plainLanguageColours.get(nextTerm.colour);
			// English uses the flesch long-word message and every other language the lix one.
			String longWords = (languageDetected.equalsIgnoreCase(Languages.ENGLISH.toString())) ? ("flesch-long-words") : ("lix-long-words"); //Default to lix
			// hint is used only when highlightClass is null; an empty highlight class still gets
			// the long-word messages.
			commentTxt = nextTerm.highlightClass == null ? nextTerm.hint : i18n.getString("long-word") + "\n" + i18n.getString(longWords); //Create annotation from hints
			commentTxt = commentTxt.replace("<br/>", "").replace(" \\?", "\\?"); //Remove HTML and break in String
		} else if(!nextTerm.overlappingTerms.isEmpty()) { //Does this term have an overlapping term
				// The main term's description opens the comment; each merged term found in the
				// dictionary adds a line, with a placeholder when its description is empty.
				commentTxt = "'" + dictionary.get(nextTerm.fullText).getTerm() + "' - " + dictionary.get(nextTerm.fullText).getDescription(); //If so, start the comment from the main term
				for(String overlap : nextTerm.overlappingTerms) { //Then add all overlapping terms on seperate lines
					if(overlap.equals(nextTerm.fullText)) continue; //Don't re-add the main term
					DictionaryTerm overlapTerm = dictionary.get(overlap);
					if(overlapTerm == null) continue;
					String description = overlapTerm.getDescription();
					description = description != null && !description.isEmpty() ? description : "No description available.";
					commentTxt = commentTxt + "\n'" + overlapTerm.getTerm() + "' - " + description;
				}
		} else if (dictionary.containsKey(nextTerm.fullText)) { //Default behaviour for individual terms
				String description = dictionary.get(nextTerm.fullText).getDescription();
				description = description != null && !"".equals(description) ? description : "No description available.";
				commentTxt = "'" + dictionary.get(nextTerm.fullText).getTerm() + "' - " + description;
			 
		}
		// Appends '- ' and the term's category to the author, for example 'CalviTra - Legal'
		// for a term in category Legal.
		if (categoryAsCommentAuthor && dictionary != null) {
				commentAuthor = commentAuthor + "- " + dictionary.get(nextTerm.fullText).getCategory();
		}
		return CommentInfo.createComment(comments, commentAuthor, commentTxt);
	}

	/** Maps the analysed-text position and search text onto the document text and places the comment there. */
	private static void placeComment(P docPara, AnalysisTextAlignment alignment, String analysisSearchText, int analysisIndex, CommentInfo commentInfo)
			throws DocumentAnnotationException {
		// The alignment converts the analysed index and search text into their document-side forms
		// before the runs are searched.
		placeComment(
				docPara,
				alignment.docSpan(analysisIndex, analysisSearchText),
				alignment.docIndex(analysisIndex),
				commentInfo);
	}

	/**
	 * Splits runs so the matched text sits in runs of its own and surrounds it with range start,
	 * range end and reference elements. Example: runs 'Hello ' and 'world' with 'world' at 6 give
	 * keys 6 and 11, so the second run is picked and wordStartIdx = 6 - (11 - 5) = 0.
	 */
	private static void placeComment(P docPara, String searchText, int searchTextIndex, CommentInfo commentInfo)
			throws DocumentAnnotationException {
		List<R> runs = getAllElementFromObject(true, docPara, R.class);
		LinkedHashMap<R, Integer> runLengths = mapRunLengths(runs);
		TreeMap<Integer, R> runAccums = mapTextIndexToRun(runLengths);
		//The starting run is the first one whose accumulated length passes the search index
		int startingRunIdx = runAccums.keySet().stream().sorted().filter(r -> searchTextIndex < r).sorted().findFirst().orElse(runAccums.lastKey());		
		// An index past all the text falls back to the last run.
		R startingRun = runAccums.get(startingRunIdx);
		
		// A start inside a tracked insertion aborts the whole document with a message asking the
		// user to resolve the tracked changes.
		if(startingRun.getParent() instanceof RunIns)
		    throw new DocumentAnnotationException("We cannot create the annotated Document because your document contains tracked changes. Edit the document, accept/reject all changes, re-upload and try again.");

		String startingRunText = getText(startingRun, false);
		int startingRunLeadingTabs = getLeadingTabs(startingRunText) - getLeadingTabs(searchText);
		int searchTextLeadingTabs = getLeadingTabs(searchText);
		startingRunText = startingRunText.replaceAll(LEADING_TABS_REGEX , ""); //strip all tabs for positional matching purposes
		// Turns the paragraph index into an offset within the starting run by subtracting the
		// run's start position, which is its key minus its length.
		int wordStartIdx = searchTextIndex - (startingRunIdx - runLengths.get(startingRun)) - startingRunLeadingTabs;
		R endingRun = startingRun;
		String endingRunText = startingRunText;
		int endingRunsOffset = -1;
		int endingRunLeadTabs;
		String intermediateRunsText = "";

		// True when the match runs past the end of the starting run.
		boolean isAcrossMultipleRuns = wordStartIdx+startingRunLeadingTabs+searchText.length() > runLengths.get(startingRun);

		if (isAcrossMultipleRuns) {
			//Then the word spans multiple runs, so find the run on which it finishes
			int endingRunIdx = runAccums.keySet().stream().sorted().filter(r -> searchTextIndex+searchText.length()-1 < r).findFirst().orElse(runAccums.lastKey());
			endingRun = runAccums.get(endingRunIdx);
			endingRunText = getText(endingRun, false); //fetch without stripping tabs so that length will be matched
			endingRunLeadTabs = getLeadingTabs(endingRunText);
			endingRunText = endingRunText.replaceAll(LEADING_TABS_REGEX , ""); //strip all tabs for positional matching purposes
			intermediateRunsText = runAccums.keySet().stream().sorted().filter(r -> r > startingRunIdx && r < endingRunIdx).map(t -> getText(runAccums.get(t), false)).collect(Collectors.joining(""));
			// Number of matched characters inside the ending run. Example: runs 'Hello wor' and
			// 'ld today' with 'world' at 6 give wordStartIdx 6 and three characters in the first
			// run, so the offset is 5 - 3 = 2 and the ending run keeps 'ld'.
			endingRunsOffset = searchText.length() - ((startingRunText.length()-wordStartIdx) + intermediateRunsText.length()) - endingRunLeadTabs - searchTextLeadingTabs;
		}

		//Then do the right thing to the run depending on these criteria
		int commentStartIdx = getRunIndexInParagraph(docPara, startingRun);

		// A match starting in a hyperlink, or starting or ending in a smart tag, gets no comment
		// and leaves the paragraph unchanged.
		if ((startingRun.getParent() instanceof  P.Hyperlink)) { //runs inside hyperlinks are not commented
			return;
		} else if (!(startingRun.getParent() instanceof CTSmartTagRun) && !(endingRun.getParent() instanceof CTSmartTagRun)) {
			//Then the word starts at the beginning of the run, so add the commentRangeStart to the paragraph above the run
			if (wordStartIdx == 0) {
				// The range start takes the run's position and pushes the run one place later; in
				// both branches the commented run ends up at commentStartIdx + 1.
				docPara.getContent().add(commentStartIdx, commentInfo.getCommentRangeStart());

				try {
					//And change the run to contain only the word
					Optional<Text> existingTextOptional = getAllElementFromObject(startingRun, Text.class).stream().findFirst();
					if (existingTextOptional.isPresent()) {
						Text existingText = existingTextOptional.get();
						// For a match over several runs the starting run keeps everything from the
						// match start; otherwise it keeps only the matched text.
						int existingRunEnd = isAcrossMultipleRuns ? startingRunText.length() : wordStartIdx+searchText.length();
						existingText.setValue(startingRunText.substring(wordStartIdx, existingRunEnd));
						existingText.setSpace(PRESERVE);
					}
				} catch (Exception e) {
					log.debug("Error setting run text", e);
					throw e;
				}
				
			} else {
				//Otherwise there is a sentence in this run before the word starts, and we need to mark up the word in the following run
				try {
					Optional<Text> existingTextOptional = getAllElementFromObject(startingRun, Text.class).stream().findFirst();
					if (existingTextOptional.isPresent()) {
						Text existingText = existingTextOptional.get();
						existingText.setValue(startingRunText.substring(0, wordStartIdx));
						existingText.setSpace(PRESERVE);
					}
				} catch (Exception e) {
					log.debug("Error setting existing run text", e);
					throw e;
				}
										
				//Add the comment range start in between them
				try {				
					// The starting run now holds the text before the match; the range start and a
					// copy holding the match follow it.
					commentStartIdx = getRunIndexInParagraph(docPara, startingRun) + 1;
					docPara.getContent().add(commentStartIdx, commentInfo.getCommentRangeStart());

					//And add the word that follows into a new run afterwards
					R newRun = XmlUtils.deepCopy(startingRun);
					removeRunTrailingTabs(startingRun);
					removeRunLeadingTabs(newRun);
					Optional<Text> newTextOptional = getAllElementFromObject(newRun, Text.class).stream().findFirst();
					if (newTextOptional.isPresent()) {
						Text newText = newTextOptional.get();
						newText.setSpace(PRESERVE);
						int newRunEnd = isAcrossMultipleRuns ? startingRunText.length() : wordStartIdx+searchText.length();
						newText.setValue(startingRunText.substring(wordStartIdx, newRunEnd));
					}

					docPara.getContent().add(commentStartIdx + 1, newRun);
				} catch (Exception e) {
					log.debug("Error creating comment run", e);
					throw e;
				}					
			}

			// Single-run case: after the range end and reference, any text after the match moves
			// to another copy of the run at commentStartIdx + 4.
			if (endingRun == startingRun) {
				//If we can get away with marking up this word in one run, that is ideal

				//Add the commentRangeEnd and the reference to the comment in the paragraph below the run
				docPara.getContent().add(commentStartIdx + 2, commentInfo.getCommentRangeEnd());
				docPara.getContent().add(commentStartIdx + 3, commentInfo.getCommentRefRun());

				//And if we need to, add the rest of the sentence into a new run afterwards
				if (startingRunText.length() > wordStartIdx + searchText.length()) {
					R newRun = XmlUtils.deepCopy(startingRun);
					removeRunTrailingTabs(startingRun);
					removeRunLeadingTabs(newRun);
					Optional<Text> newTextOptional = getAllElementFromObject(newRun, Text.class).stream().findFirst();
					if (newTextOptional.isPresent()) {
						Text newText = newTextOptional.get();
						newText.setSpace(PRESERVE);
						newText.setValue(startingRunText.substring(wordStartIdx + searchText.length()));
					}

					docPara.getContent().add(commentStartIdx + 4, newRun);
				}
			} else {
			    //If they are not the same run, then mark up the matching word in the ending run		

				try {
					//First, split the run so that only the terminating text is inside it
					Text existingText = getAllElementFromObject(endingRun, Text.class).stream().filter(Objects::nonNull).findFirst().orElse(null);
					if (existingText != null) {
						// The ending run is cut to its first endingRunsOffset characters, the ones
						// that close the match.
						existingText.setValue(endingRunText.substring(0, endingRunsOffset));
						existingText.setSpace(PRESERVE);
					}

					//Then add the commentRangeEnd and reference to the comment between the runs, so the word spans from the start run to this one
					docPara.getContent().add(getRunIndexInParagraph(docPara, endingRun)+1, commentInfo.getCommentRangeEnd());
					docPara.getContent().add(getRunIndexInParagraph(docPara, endingRun)+2, commentInfo.getCommentRefRun());

					//Finally, if we need to, add the rest of the sentence into a new run after the end of the word
					if (existingText != null && endingRunText.length() > endingRunsOffset) {
						R newRun = XmlUtils.deepCopy(endingRun);
						removeRunTrailingTabs(endingRun);
						removeRunLeadingTabs(newRun);
						Optional<Text> newTextOptional = getAllElementFromObject(newRun, Text.class).stream().findFirst();				
						if (newTextOptional.isPresent()) {
							Text newText = newTextOptional.get();
							newText.setSpace(PRESERVE);
							newText.setValue(endingRunText.substring(endingRunsOffset));
						}
						// Goes after the range end and reference, which sit right after the ending
						// run.
						docPara.getContent().add(getRunIndexInParagraph(docPara, endingRun) + 3, newRun);
					}

				} catch (Exception e) {
					log.debug("Error setting ending run text", e);
					throw e;
				}
					
			}			
		}
	}
	
}
