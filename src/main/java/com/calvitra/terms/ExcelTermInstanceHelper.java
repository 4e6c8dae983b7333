/*
 * Turns spreadsheet cell analysis into DOM elements so the inherited term-instance logic can treat
 * each cell as a paragraph. Rows come from CellReader, either from a legacy document or from a
 * shredding report, and become R and C elements that carry the index, column, row, CDATA text and
 * dictionary-term matches. The createParagraphInfo overloads read those elements back and name
 * each cell in A1 style. Heading trees and document info are read from stored JSON analysis,
 * streamed for legacy documents and parsed in memory otherwise. Headings become nested Heading
 * elements that are registered in a DocHeadingMap.
 */
package com.calvitra.terms;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.calvitra.analysis.ExcelAnalysisXml;
import com.calvitra.analysisschema.entity.Analysis;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.DocumentDictionaryTerm;
import com.calvitra.analysisschema.entity.DocumentInfo;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.FolderDictionaryTerm;
import com.calvitra.analysisschema.entity.Heading;
import com.calvitra.cells.CellReader;
import com.calvitra.cells.CellSource;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;
import com.calvitra.report.DocHeadingMap;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.ListUtils;
import org.json.JSONException;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ExcelTermInstanceHelper extends TermInstanceHelper {

	/**
	 * Both collaborators are looked up from the application context once per instance, when the
	 * helper is constructed, rather than being injected.
	 */
	private final DocumentRepository documentRepository = ApplicationContextUtils.getApplicationContext()
			.getBean(DocumentRepository.class);
	private final CellReader cellReader = ApplicationContextUtils.getApplicationContext()
			.getBean(CellReader.class);

	@Override
	protected boolean headingCovers(int headingParagraphIndex, int headingSize, int paragraphIndex) {
		// Only the upper bound is checked here: a heading at paragraph 10 with size 3 covers 10,
		// 11 and 12 but not 13, and any index below 10 also returns true.
		return paragraphIndex < (headingParagraphIndex + headingSize);
	}

	@Override
	protected ParagraphInfo createParagraphInfo(Node paragraphNode, String text,
												Set<String> legend, List<String> headingPath,
												Set<String> categories) {
		// All three coordinates are parsed with Integer.parseInt, so a missing or non-numeric
		// attribute ends the call with a NumberFormatException.
		int paragraphIndex = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "index"));
		ParagraphInfo info = new ParagraphInfo(text, paragraphIndex, legend, headingPath, "", categories);
		int columnNumber = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "column"));
		int rowNumber = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "row"));
		// A1-style cell name, for example column 3 and row 7 give "C7".
		info.paragraphName = getExcelColumnName(columnNumber)+rowNumber;
		info.setCellIdFromAttributes(paragraphNode);
		return info;
	}

	@Override
	protected ParagraphInfo createParagraphInfo(Node paragraphNode, SentenceHighlighter.HighlightedSentence hs,
												Set<String> legend, List<String> headingPath,
												Set<String> categories) {
		int paragraphIndex = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "index"));
		ParagraphInfo info = new ParagraphInfo(hs.sentence, paragraphIndex, legend, headingPath, "", categories);
		int columnNumber = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "column"));
		int rowNumber = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "row"));
		info.paragraphName = getExcelColumnName(columnNumber)+rowNumber;
		info.setCellIdFromAttributes(paragraphNode);
		// The highlight tags are copied across, and the unhighlighted sentence is kept as the
		// plain-text form of the paragraph.
		info.endTags = hs.endTags;
		info.startTags = hs.startTags;
		info.plainTextParagraph = hs.originalSentence;
		return info;
	}

	@Override
	protected ParagraphInfo createParagraphInfo(Node paragraphNode, SentenceHighlighter.HighlightedSentence hs,
												List<String> headingPath, Set<DictionaryTerm> terms, int numberOfTerms,
												Map<String, String> symbols, Integer sentenceIndex) {
		int paragraphIndex = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "index"));
		ParagraphInfo info = new ParagraphInfo(hs.sentence, paragraphIndex, headingPath, terms, "");
		int columnNumber = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "column"));
		int rowNumber = Integer.parseInt(ExcelAnalysisXml.getAttribute(paragraphNode, "row"));
		info.paragraphName = getExcelColumnName(columnNumber) + rowNumber;
		info.setCellIdFromAttributes(paragraphNode);
		info.endTags = hs.endTags;
		info.startTags = hs.startTags;
		info.plainTextParagraph = hs.originalSentence;
		info.numberOfTerms = numberOfTerms;
		// A null sentenceIndex is treated as 0 both here and in the sentence id below.
		info.setSentenceIndex(sentenceIndex != null ? sentenceIndex : 0);
		// Must run before setSentenceId, because sentenceKeyOf falls back to the paragraph id when
		// the cell has no cell id. For example, cell id 42 with sentence 2 gives "c42-2", and no
		// cell id with paragraph id 7 and a null index gives "7-0".
		info.setParagraphIdFromAttributes(paragraphNode);
		info.setSentenceId(sentenceKeyOf(info) + "-" + (sentenceIndex != null ? sentenceIndex : 0));
		return info;
	}

	@Override
	public List<Element> getParagraphList(int folderId, String docRef) throws ParserConfigurationException, IOException {
		// Resolves the document id from the folder and docRef, then reads every row of that
		// document from the legacy cell store without carrying cell ids.
		return processExcelAnalysisData(
				this.cellReader.from(CellSource.LEGACY_DOCUMENT).forParent(documentRepository.getDocIdForFolderIdAndDocRef(folderId, docRef)),
				false
		);
	}

	@Override
	public List<Element> getParagraphList(int folderId, String docRef, int fromParaIndex, int toParaIndex) throws ParserConfigurationException, IOException {
		// The paragraph bounds are passed to betweenSheets, so for spreadsheets the range selects
		// sheets rather than individual cells.
		return processExcelAnalysisData(
				this.cellReader.from(CellSource.LEGACY_DOCUMENT).forParent(documentRepository.getDocIdForFolderIdAndDocRef(folderId, docRef)).betweenSheets(fromParaIndex, toParaIndex),
				false
		);
	}

	@Override
	protected List<Element> getParagraphList(NextgenDocument nextgenDocument) {
		// Nextgen documents produce no cell elements through this overload.
		return List.of();
	}

	@Override
	public List<Element> getShreddingParagraphList(Integer shreddingReportId) throws ParserConfigurationException {
		// Shredding-report cells keep their database ids as a cellId attribute. An IOException is
		// rethrown as the unchecked org.json JSONException.
		try {
			return processExcelAnalysisData(
					this.cellReader.from(CellSource.SHREDDING_REPORT).forParent(shreddingReportId),
					true
			);
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public List<Element> getParagraphList(Integer nextgenDocumentId) {
			// Returns null, unlike the NextgenDocument overload, which returns an empty list.
			return null;
	}

	private static String sentenceKeyOf(ParagraphInfo info) {
		// The "c" prefix keeps cell-based keys apart from paragraph-based ones, so cell 5 and
		// paragraph 5 give "c5" and "5".
		return info.getCellId() == null? String.valueOf(info.getParagraphId()) : "c" + info.getCellId();
	}

	/**
	 * Builds one R element per row under a DocumentAnalysis container that is not appended to the
	 * document. It returns a flat list of every C element in read order, and each C keeps its R as
	 * parent node. IOException thrown by the row iteration is rethrown as JSONException.
	 */
	private List<Element> processExcelAnalysisData(final CellReader.ReadBuilder read,
												   final boolean carryCellIds) throws ParserConfigurationException, IOException {

		Document doc = getDocument();
		List<Element> listOfElements = new ArrayList<>();
		Element documentAnalysis = doc.createElement("DocumentAnalysis");
		try {
			read.forEachRow(row -> {
				Element excelRow = doc.createElement("R");
				excelRow.setAttribute("index", String.valueOf(row.getIndex()));
				// Both the overall row index and the row index within its sheet are recorded.
				excelRow.setAttribute("sRI", String.valueOf(row.getSheetRowIndex()));
				documentAnalysis.appendChild(excelRow);
				// A row whose cell list is null still produces an empty R element.
				List<ExcelCell> excelCells = ListUtils.emptyIfNull(row.getCells());
				for (ExcelCell excelCell : excelCells) {
					Element cell = doc.createElement("C");
					cell.setAttribute("index", String.valueOf(excelCell.getIndex()));
					cell.setAttribute("c", String.valueOf(excelCell.getCell()));
					cell.setAttribute("r", String.valueOf(excelCell.getRow()));
					// The cellId attribute is written only when ids are requested and the cell
					// actually has one.
					if (carryCellIds && excelCell.getId() != null) {
						cell.setAttribute("cellId", String.valueOf(excelCell.getId()));
					}

					Element textNode = doc.createElement("Text");
					cell.appendChild(textNode);
					// CDATA keeps markup characters in the cell text from being escaped.
					CDATASection cdata = doc.createCDATASection(excelCell.getText());
					textNode.appendChild(cdata);
					excelRow.appendChild(cell);
					Analysis cellAnalysis = excelCell.getAnalysis();
					// The Analysis element exists only for cells with analysis;
					// document-dictionary matches are appended before folder-dictionary matches.
					if (cellAnalysis != null) {
						Element analysis = doc.createElement("Analysis");
						cell.appendChild(analysis);
						processDocumentDictionaryTerms(doc, analysis, cellAnalysis);
						processFolderDictionaryTerms(doc, analysis, cellAnalysis);
					}
					// Only cells are collected; rows are reachable through each cell's parent
					// node.
					listOfElements.add(cell);
				}
			});
			return listOfElements;
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Each document-dictionary match becomes an element with start, end and Occurences attributes
	 * plus its id as CDATA inside a child Id element.
	 */
	private void processDocumentDictionaryTerms(Document doc, Element analysis, Analysis cellAnalysis) {
		List<DocumentDictionaryTerm> documentDictionaryTermsList = ListUtils.emptyIfNull(cellAnalysis.getDocumentDictionaryTerm());
		for (DocumentDictionaryTerm dictionaryTerm : documentDictionaryTermsList) {
			Element ddTerm = doc.createElement("DocumentDictionaryTerm");
			ddTerm.setAttribute("start", String.valueOf(dictionaryTerm.getStart()));
			ddTerm.setAttribute("end", String.valueOf(dictionaryTerm.getEnd()));
			ddTerm.setAttribute("Occurences", String.valueOf(dictionaryTerm.getOccurences()));
			Element idElement = doc.createElement("Id");
			Text idNode = doc.createCDATASection(String.valueOf(dictionaryTerm.getId()));
			idElement.appendChild(idNode);
			ddTerm.appendChild(idElement);
			analysis.appendChild(ddTerm);
		}
	}

	/**
	 * Same shape as the document-dictionary terms, under the FolderDictionaryTerm element name.
	 */
	private void processFolderDictionaryTerms(Document doc, Element analysis, Analysis cellAnalysis) {
		List<FolderDictionaryTerm> folderDictionaryTermsList = ListUtils
				.emptyIfNull(cellAnalysis.getFolderDictionaryTerm());
		for (FolderDictionaryTerm folderTerm : folderDictionaryTermsList) {
			Element fdTerm = doc.createElement("FolderDictionaryTerm");
			fdTerm.setAttribute("start", String.valueOf(folderTerm.getStart()));
			fdTerm.setAttribute("end", String.valueOf(folderTerm.getEnd()));
			fdTerm.setAttribute("Occurences", String.valueOf(folderTerm.getOccurences()));
			Element idElement = doc.createElement("Id");
			Text idNode = doc.createCDATASection(String.valueOf(folderTerm.getId()));
			idElement.appendChild(idNode);
			fdTerm.appendChild(idElement);
			analysis.appendChild(fdTerm);
		}
	}


	@Override
	public Element getDocumentInfo(int folderId, String docRef) throws JSONException, ParserConfigurationException {
		// Returns null when the document has no stored analysis or the JSON has no documentInfo
		// field.
		int docId = documentRepository.getDocIdForFolderIdAndDocRef(folderId, docRef);
		Document doc = getDocument();
		Element documentInfo = null;
		DocumentInfo docInfo = null;
		Optional<InputStream> documentAnalysisStream = documentRepository.streamDocumentAnalysisById(docId);
		if (documentAnalysisStream.isPresent()) {
			try (InputStream inputStream = documentAnalysisStream.get();
				 JsonParser parser = objectMapper.createParser(inputStream)) {
				// Walks the token stream. Inside each object, every field value is read or
				// skipped; the break leaves only the inner loop, so the outer loop still consumes
				// tokens to the end of the stream.
				while (parser.nextToken() != null) {
					JsonToken token = parser.currentToken();
					if (token == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldName = parser.getCurrentName();
							// Moves onto the field's value, so that parseDocumentInfo or
							// skipChildren starts at the value; skipChildren passes a whole nested
							// object or array and does nothing for a scalar.
							parser.nextToken();
							if (fieldName.equals("documentInfo")) {
								docInfo = DocumentAnalysisJsonEventParser.parseDocumentInfo(parser);
								documentInfo = doc.createElement("DocumentInfo");
								// Only the paragraph count is copied into the element.
								documentInfo.setAttribute("Paragraphs", String.valueOf(docInfo.getParagraphs()));
							} else {
								// Skip all other fields, including any nested objects/arrays
								parser.skipChildren();
							}
							if (docInfo != null) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including I/O and malformed JSON, is rethrown as JSONException.
				throw new JSONException(e);
			}
		}
		return documentInfo;
	}

	@Override
	protected Map<Integer, ArrayList<ParagraphInfo>> getHeadingTerms(List<Element> paragraphList,
																	 String[] selectedHeadingNames,
																	 String[] selectedHeadingParagraphIndex,
																	 String[] selectedHeadingSize) {
		// Keys are positions in the selection arrays, and LinkedHashMap keeps them in selection
		// order. The index and size arrays are read in parallel, so a shorter size array throws
		// ArrayIndexOutOfBoundsException. A selection that matches no cells gets no entry.
		Map<Integer, ArrayList<ParagraphInfo>> selectedParagraphs = new LinkedHashMap<>();
		for (int i = 0; i < selectedHeadingParagraphIndex.length; i++) {
			int paragraphIndex = Integer.parseInt(selectedHeadingParagraphIndex[i]);
			int maxParagraphIndex = Integer.parseInt(selectedHeadingSize[i]);
			boolean endOfSection = false;

			int paragraphListLength = paragraphList.size();
			for (int p=0; p<paragraphListLength && !endOfSection; p++) {
				Element cellElement = paragraphList.get(p);
				int currentParagraphIndex = Integer.parseInt(ExcelAnalysisXml.getAttribute(cellElement, "index"));

				// Start "4" with size "3" selects cells with index 4, 5 and 6.
				if (currentParagraphIndex >= paragraphIndex
					&& currentParagraphIndex < (paragraphIndex + maxParagraphIndex)) {

					ArrayList<ParagraphInfo> sectionParagraphs = selectedParagraphs.get(i);
					sectionParagraphs = sectionParagraphs == null ? new ArrayList<>() : sectionParagraphs;

					String sentence = XMLUtils.getCDataText(cellElement.getElementsByTagName("Text").item(0));
					// Legend, heading path and categories are left null for section extraction.
					ParagraphInfo paragraphInfo = createParagraphInfo(cellElement, sentence, null, null, null);
					sectionParagraphs.add(paragraphInfo);
					selectedParagraphs.put(i, sectionParagraphs);
				} else if (currentParagraphIndex > (paragraphIndex + maxParagraphIndex)) {
					endOfSection = true;
				}
			}
		}

		return selectedParagraphs;
	}

	/**
	 * Bijective base 26, with no zero digit. For 28: modulo 1 gives "B" and the number becomes
	 * 27/26 = 1, then modulo 0 gives "A", so the result is "AB". For 26, modulo 25 gives "Z" and
	 * the number becomes 0. Zero or a negative number returns an empty string.
	 */
	public static String getExcelColumnName(int columnNumber) {
		StringBuilder columnName = new StringBuilder();

		while (columnNumber > 0) {
			int modulo = (columnNumber - 1) % 26;
			columnName.insert(0, (char)(65 + modulo));
			columnNumber = (columnNumber - modulo) / 26;
		}

		return columnName.toString();
	}
	// Shredding report
	@Override
	public DocHeadingMap getDocumentHeadingsShreddingReport(ShreddingReport shreddingReport, DocHeadingMap docHeadingMap) throws Exception {

		// The analysis is parsed in memory. On IOException the incoming map is returned without
		// its heading list being set. A missing headings section leaves an empty HeadingList root.
		Document doc = getDocument();
		// docInfo is the same object as docHeadingMap, so the heading elements and the root land
		// in the caller's map.
		DocHeadingMap docInfo = docHeadingMap;
		Element root = doc.createElement("HeadingList");
		doc.appendChild(root);
		Deque<Element> stack = new ArrayDeque<>();
		stack.push(root);
		Deque<String> path = new ArrayDeque<>();
		// In-Memory parsing
		try {
			DocumentAnalysis documentAnalysis = objectMapper.readValue(shreddingReport.getAnalysis().data(),
					DocumentAnalysis.class);
			List<Heading> headings = documentAnalysis.getHeadings() != null ? documentAnalysis.getHeadings().getHeading()
					: Collections.emptyList();
			processHeadingsList(headings, doc, docHeadingMap, root, stack, path);
		} catch (IOException e) {
			return docHeadingMap;
		}
		docInfo.setHeadingList(root);
		return docInfo;
	}

	@Override
	public DocHeadingMap getDocumentHeadingsNextgen(NextgenDocument nextgenDocument, DocHeadingMap docHeadingMap)
			throws Exception {
		// Mirrors the shredding-report path, reading the analysis of the nextgen document instead.
		Document doc = getDocument();
		DocHeadingMap docInfo = docHeadingMap;
		Element root = doc.createElement("HeadingList");
		doc.appendChild(root);
		Deque<Element> stack = new ArrayDeque<>();
		stack.push(root);
		Deque<String> path = new ArrayDeque<>();
		// In-Memory parsing
		try {
			DocumentAnalysis documentAnalysis = objectMapper.readValue(nextgenDocument.getAnalysis().data(),
					DocumentAnalysis.class);
			List<Heading> headings = documentAnalysis.getHeadings() != null ? documentAnalysis.getHeadings().getHeading()
					: Collections.emptyList();
			processHeadingsList(headings, doc, docHeadingMap, root, stack, path);		} catch (IOException e) {
			return docHeadingMap;
		}
		docInfo.setHeadingList(root);
		return docInfo;
	}

	// Legacy document
	@Override
	public DocHeadingMap getDocumentHeadings(int folderId, String docRef, DocHeadingMap docHeadingMap)
			throws IOException, ParserConfigurationException {
		// Streams the stored analysis by folder and name. When none exists, an empty HeadingList
		// root is still set on the map.
		Document doc = getDocument();
		DocHeadingMap docInfo = docHeadingMap;
		Element root = doc.createElement("HeadingList");
		doc.appendChild(root);
		Deque<Element> stack = new ArrayDeque<>();
		stack.push(root);
		Deque<String> path = new ArrayDeque<>();
		Optional<InputStream> inputStream = documentRepository.streamDocumentAnalysisByFolderIdAndName(folderId, docRef);
		if (inputStream.isPresent()) {
			try (JsonParser parser = objectMapper.createParser(inputStream.get())) {
				while (parser.nextToken() != null) {
					JsonToken token = parser.currentToken();
					if (token == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String fieldName = parser.getCurrentName();
							parser.nextToken();
							if (fieldName.equals("headings")) {
								// The cast requires parseHeadings to return an ArrayList; any
								// other List implementation throws ClassCastException.
								ArrayList<Heading> headingsAnalysisList = (ArrayList<Heading>) DocumentAnalysisJsonEventParser.parseHeadings(parser).getHeading();
								// Each headings field found in any scanned object is appended
								// under the same root.
								processHeadingsList(headingsAnalysisList, doc, docHeadingMap, root, stack, path);
							} else {
								parser.skipChildren();
							}
						}
					}
				}
			}
		}
		docInfo.setHeadingList(root);
		return docInfo;
	}

	/**
	 * Depth-first conversion. The top of the stack is the element that new headings attach to.
	 * Each heading is pushed onto both deques before its children are processed and popped
	 * afterwards, so siblings share a parent and path is restored for the next one.
	 * ArrayDeque.toString lists from the head, so the path attribute runs innermost first: "Scope"
	 * under "Intro" gives "[Scope, Intro]".
	 */
	public DocHeadingMap processHeadingsList(List<Heading> headingsAnalysisList, Document doc, DocHeadingMap docInfo,
								   Element root, Deque<Element> stack, Deque<String> path) {

		for (Heading headingAnalysis : headingsAnalysisList) {
			Element heading = doc.createElement("Heading");
			heading.setAttribute("paragraph", String.valueOf(headingAnalysis.getParagraph()));
			heading.setAttribute("size", String.valueOf(headingAnalysis.getSize()));
			heading.setAttribute("level", String.valueOf(headingAnalysis.getLevel()));
			Element textNode = doc.createElement("Text");
			heading.appendChild(textNode);
			// The text is trimmed for the CDATA and the path, but addHeadingElement receives the
			// untrimmed text.
			CDATASection cdata = doc.createCDATASection(headingAnalysis.getText().trim());
			textNode.appendChild(cdata);
			stack.peek().appendChild(heading);
			docInfo.addHeadingElement(headingAnalysis.getText(), heading);
			path.push(headingAnalysis.getText().trim());
			heading.setAttribute("path", path.toString());
			stack.push(heading);
			if (headingAnalysis.getHeading() != null && !headingAnalysis.getHeading().isEmpty()) {
				processHeadingsList(headingAnalysis.getHeading(), doc, docInfo, root, stack, path);
			}
			stack.pop();
			path.pop();
		}
		// The root is handed to the map at the end of every call, nested calls included.
		docInfo.setHeadingList(root);
		return docInfo;
	}
}
