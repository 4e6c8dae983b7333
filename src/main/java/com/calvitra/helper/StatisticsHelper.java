/*
 * Rewrites a folder's stats XML after documents change. For each given document it updates or
 * rebuilds the Document node with sentence statistics, dictionary term counts, paragraph, word and
 * section sizes, and an optional Change record. It then sums the per-document counts onto DocSet,
 * optionally records a DocSet Change, and saves the serialized XML through FolderRepository. The
 * counts come from the constructor, straight from a ReanalysisParser or passed one by one, and
 * live in mutable fields that the per-document loop reads and sometimes overwrites. The public
 * repository fields must be set before generateFolderStats, since no constructor sets them.
 */
package com.calvitra.helper;

import com.calvitra.common.ContextManager;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.service.FolderTermFrequencyService;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.Context;
import com.calvitra.entity.Heading;
import com.calvitra.entity.ResultStatistics;
import com.calvitra.entity.SentenceStatistics;
import com.calvitra.folder.FolderRepository;
import com.calvitra.parse.ReanalysisParser;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.XMLUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Slf4j
public class StatisticsHelper {

	//Constants
	public static final String DOCUMENT = "Document";
	public static final String DOCUMENT_DICTIONARY_TERM_COUNT = "documentDictionaryTermCount";
	public static final String FOLDER_DICTIONARY_TERM_COUNT = "folderDictionaryTermCount";

	String username = null;
	int paragraphCount = -1;
	int wordCount = -1;
	List<Integer> sectionSizes = new ArrayList<>();
	/**
	 * Maps a document id to its document dictionary term count; ids absent from the map count as 0
	 * in generateFolderStats.
	 */
	public Map<Integer, Integer> _totalDocumentTermFrequency = new HashMap<>();
	/**
	 * Written onto each Document and its Change; when folder counts are not regenerated, it is
	 * overwritten from each document's latest Change and carries into the next document of the
	 * loop.
	 */
	public int _folderTermHitCount = 0;
	/**
	 * Written only onto Change records; when document counts are not regenerated, it takes each
	 * document's latest Change value, which then carries over to later documents.
	 */
	public int _documentTermHitCount = 0;
	boolean skipHeadings = true;
	public List<Heading> headings = new ArrayList<>();

	ReanalysisParser parser = null;
	ResultStatistics resultSentenceStats = null;

	/**
	 * Keyed by document id; an empty map, as the parser constructor supplies, skips the sentence
	 * statistics step entirely.
	 */
	Map<Integer, SentenceStatistics> sentenceStatsMap = new HashMap<>();
	SentenceStatistics sentenceStats = null;
	public int event = -1;
	public long documentRevision = 0;
	public String eventDetails = "";
	/**
	 * Null until the caller assigns it; generateFolderStats dereferences both repositories.
	 */
	public FolderRepository folderRepository = null;
	public DocumentRepository documentRepository = null;



	/**
	 * Takes the counts from the parser; skipHeadings is the inverse of headingsAvailable, the
	 * sentence map starts empty and the revision is 0.
	 */
	public StatisticsHelper(String username, ReanalysisParser parser, int event, String eventDetails) {
		this(username, new HashMap<>(), parser.paragraphs, parser.words, parser.sectionSizes, !parser.headingsAvailable, parser.headings, event, eventDetails, parser.totalDocumentTermFrequency, parser.documentTermHitCount, parser.folderTermHitCount);
		this.parser = parser;
	}

	public StatisticsHelper(String username, Map<Integer, SentenceStatistics> sentenceStatsMap, int paragraphCount, int wordCount, List<Integer> sectionSizes, boolean skipHeadings, List<Heading> headings, int event, String eventDetails, Map<Integer, Integer> totalDocumentTermFrequency, int documentTermHitCount, int folderTermHitCount) {
		this(username, sentenceStatsMap, paragraphCount, wordCount, sectionSizes, skipHeadings, headings, event, eventDetails, 0, totalDocumentTermFrequency, documentTermHitCount, folderTermHitCount);
	}

	/**
	 * Stores the given map and list references as they are, so changes the caller makes to them
	 * later are seen here and the reverse.
	 */
	public StatisticsHelper(String username, Map<Integer, SentenceStatistics> sentenceStatsMap, int paragraphCount, int wordCount, List<Integer> sectionSizes,  boolean skipHeadings, List<Heading> headings, int event, String eventDetails, long revision, Map<Integer, Integer> totalDocumentTermFrequency, int documentTermHitCount, int folderTermHitCount) {
		this.username = username;
		this.paragraphCount = paragraphCount;
		this.wordCount = wordCount;
		this.event = event;
		this.eventDetails = eventDetails;
		this.skipHeadings = skipHeadings;
		this.headings = headings;
		this.documentRevision = revision;
		this.sectionSizes = sectionSizes;

		this.sentenceStatsMap = sentenceStatsMap;
		this._totalDocumentTermFrequency = totalDocumentTermFrequency;
		this._documentTermHitCount = documentTermHitCount;
		this._folderTermHitCount = folderTermHitCount;
	}

	/**
	* @param folderId                       The folder ID
	 * @param vtDocuments                        The list of documents to generate/regenerate stats for
	 * @param generateDocumentDictionaryTerm Whether to regenerate the # document dictionary terms in the doc stats
	 * @param generateFolderDictionaryTerm   Whether to regenerate the # folder dictionary terms in the doc stats
	 * @param updateDocChangeHistory         Whether to update the doc change history
	 * @param updateDocSetChangeHistory      Whether to update the docset change history
	 * @param skipDocStats                   Whether to skip the doc stats update (no docs added/removed from the folder)
	 * @param skipDocSetStats                Whether to skip (or not) the docset stats
	 */
	public void generateFolderStats(int folderId, List<VTDocument> vtDocuments, boolean generateDocumentDictionaryTerm, boolean generateFolderDictionaryTerm, boolean updateDocChangeHistory, boolean updateDocSetChangeHistory, boolean skipDocStats, boolean skipDocSetStats) throws SQLException, IOException, ParserConfigurationException, SAXException, XPathExpressionException, TransformerException {
		Context ctx = ContextManager.getContext();
		// The whole stats document is loaded, edited in memory and written back once at the end,
		// so nothing is stored if an exception is thrown partway.
		Folder folder = folderRepository.getFolder(ctx.getWorkspaceId(), folderId);
		Document sourceDoc = folder.getStatsAsDoc();
		XPath xpath = XPathFactory.newInstance().newXPath();
		Element docSetNode = (Element) sourceDoc.getElementsByTagName("DocSet").item(0);

		if (!skipDocStats) {
			//Iterate through all the docs to regenerate doc terms and sentence stats
			for (VTDocument vtDocument : vtDocuments) {
				// The name reaches the XPath through a DocSet attribute instead of being spliced
				// into the expression, so quotes in a name cannot break it. The absolute /DocSet
				// path requires DocSet to be the root, and the attribute stays in the saved XML.
				docSetNode.setAttribute("SearchDocName", vtDocument.getName());
				Element docNode = (Element) xpath.evaluate("Document[@name=/DocSet/@SearchDocName]", docSetNode, XPathConstants.NODE);
				// For events 1 and 10 the matching node is dropped and a fresh Document node with
				// id and a CDATA name child is appended, discarding its old sentence stats and
				// change history.
				if (event == 1 || event == 10) {
					if (docNode != null)
						docSetNode.removeChild(docNode);

					//Add document statistics
					docNode = sourceDoc.createElement(DOCUMENT);
					docNode.setAttribute("id", String.valueOf(vtDocument.getId()));
					Element nameElement = sourceDoc.createElement("name");
					nameElement.appendChild(sourceDoc.createCDATASection(vtDocument.getName()));
					docNode.appendChild(nameElement);
					docSetNode.appendChild(docNode);
				}
				// When no node exists and the event did not create one, this document is skipped
				// and the loop moves on to the next.
				if (docNode == null)
					continue;

				//SENTENCE STATS ; if sentence stats present, to be removed to be populated with the current stats
				if(!sentenceStatsMap.isEmpty() && sentenceStatsMap.get(vtDocument.getId()) != null) {
					sentenceStats = sentenceStatsMap.get(vtDocument.getId());
					wordCount = sentenceStats.wordCount;
					resultSentenceStats = new ResultStatistics(sentenceStats);
					Element oldSentenceStatsNode = (Element) xpath.evaluate("SentenceStatistics", docNode, XPathConstants.NODE);
					if (oldSentenceStatsNode != null)
						docNode.removeChild(oldSentenceStatsNode);
					// importNode deep-copies the statistics node into sourceDoc, which appendChild
					// needs for a node owned by another document.
					Node sentenceStatsNode = sourceDoc.importNode(resultSentenceStats.getResultStatisticsNode(), true);
					docNode.appendChild(sentenceStatsNode);
					docNode.setAttribute("analysisVersion", "" + sentenceStats.analysisVersion);

				}

				//DOCUMENT DICTIONARY TERM (from # document hits)
				if (generateDocumentDictionaryTerm) {
					// For a document whose map entry is 12 the attribute becomes 12; with no entry
					// it becomes 0.
					int documentTermCount = _totalDocumentTermFrequency.get(vtDocument.getId()) == null ? 0 : _totalDocumentTermFrequency.get(vtDocument.getId());
					docNode.setAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT, String.valueOf(documentTermCount));
				} else {
					//Get the latest ChangeOverTime
					Element lastChangeNode = (Element) xpath.evaluate("ChangeOverTime/Change", docNode, XPathConstants.NODE);
					if (lastChangeNode != null) {
						// A latest Change lacking this attribute yields an empty string, on which
						// parseInt throws NumberFormatException.
						_documentTermHitCount = Integer.parseInt(lastChangeNode.getAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT));
					}
				}

				//FOLDER DICTIONARY TERM (from # folder hits)
				if (generateFolderDictionaryTerm) {
					docNode.setAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT, String.valueOf(_folderTermHitCount));
				} else {
					//Get the latest ChangeOverTime
					Element lastChangeNode = (Element) xpath.evaluate("ChangeOverTime/Change", docNode, XPathConstants.NODE);
					// getAttribute returns an empty string, not null, for an absent attribute, so
					// the emptiness test is what keeps the previous count when the latest Change
					// has none.
					if (lastChangeNode != null && lastChangeNode.getAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT) != null && !lastChangeNode.getAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT).isEmpty())
						_folderTermHitCount = Integer.parseInt(lastChangeNode.getAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT));
				}

				docNode.setAttribute("name", vtDocument.getName());
				docNode.setAttribute("paragraphCount", String.valueOf(paragraphCount));
				docNode.setAttribute("wordCount", String.valueOf(wordCount));

				// Serialized as a bracketed comma list, so sizes 3, 5 and 2 give [3,5,2]; a null
				// or empty list leaves any earlier attribute unchanged.
				if (sectionSizes != null && !sectionSizes.isEmpty()) {
					StringBuilder sectionsSizeString = new StringBuilder("[");
					for (int i = 0; i < sectionSizes.size(); i++) {
						if (i > 0)
							sectionsSizeString.append(",");

						sectionsSizeString.append(sectionSizes.get(i));
					}

					sectionsSizeString.append("]");
					docNode.setAttribute("sectionSizes", sectionsSizeString.toString());
				}

				//Update the Change History section
				if (updateDocChangeHistory) {
					Element changeOverTimeNode = createChangeOverTimeNode(docNode, sourceDoc);
					Element versionNode = sourceDoc.createElement("Change");
					versionNode.setAttribute("DateTime", ctx.getEventDate());
					versionNode.setAttribute("EventFormat", "2");
					versionNode.setAttribute("user", username);
					versionNode.setAttribute("EventID", Integer.toString(event));
					versionNode.setAttribute("Event", eventDetails);

					// Only event 0 also records the revision and repeats eventDetails as
					// CheckInComments.
					if (event == 0) {
						versionNode.setAttribute("DocumentRevision", Long.toString(documentRevision));
						versionNode.setAttribute("CheckInComments", eventDetails);
					}

					versionNode.setAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT, String.valueOf(_documentTermHitCount));
					versionNode.setAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT, String.valueOf(_folderTermHitCount));
					versionNode.setAttribute("paragraphCount", String.valueOf(paragraphCount));
					versionNode.setAttribute("wordCount", String.valueOf(wordCount));
					// Inserting first keeps the newest change at the front, which the
					// ChangeOverTime/Change lookups above rely on.
					changeOverTimeNode.insertBefore(versionNode, changeOverTimeNode.getFirstChild());

					//If no change over time node yet for the document, append it
					if (changeOverTimeNode.getParentNode() == null) {
						docNode.appendChild(changeOverTimeNode);
					}
				}
			}
		}

		if (!skipDocSetStats) {
			//Recompute DocSet Document Dictionary Term based on the doc stats (sum of all doc dict term)
			int docSetDocumentDictionary = 0;
			int docSetFolderDictionary = 0;
			NodeList documents = (NodeList) xpath.evaluate("Document", docSetNode, XPathConstants.NODESET);
			int documentsLength = documents.getLength();
			for (int i = 0; i < documentsLength; i++) {
				Element documentNode = (Element) documents.item(i);
				int docDictionary = -1;
				int folderDictionary = -1;
				if (!documentNode.getAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT).isEmpty())
					docDictionary = Integer.parseInt(documentNode.getAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT));
				if (!documentNode.getAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT).isEmpty())
					folderDictionary = Integer.parseInt(documentNode.getAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT));

				// Both totals start at 0, and each document adds its count floored at 0, an absent
				// attribute being read as -1: counts 4, absent and 6 give 10.
				if (docSetDocumentDictionary >= 0) {
					docSetDocumentDictionary += Math.max(docDictionary, 0);
				} else {
					docSetDocumentDictionary = docDictionary >= 0 ? docDictionary : docSetDocumentDictionary;
				}

				if (docSetFolderDictionary >= 0) {
					docSetFolderDictionary += Math.max(folderDictionary, 0);
				} else {
					docSetFolderDictionary = folderDictionary >= 0 ? folderDictionary : docSetFolderDictionary;
				}
			}

			docSetNode.setAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT, String.valueOf(docSetDocumentDictionary));
			docSetNode.setAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT, String.valueOf(docSetFolderDictionary));

			// Records the new totals on the DocSet change list, not the per-document values.
			if (updateDocSetChangeHistory) {
				//Update the Change History section
				Element changeOverTimeNode = createChangeOverTimeNode(docSetNode, sourceDoc);
				Element versionNode = sourceDoc.createElement("Change");
				versionNode.setAttribute("DateTime", ctx.getEventDate());
				versionNode.setAttribute("user", username);
				versionNode.setAttribute("EventID", Integer.toString(event));
				versionNode.setAttribute("EventFormat", "2");
				versionNode.setAttribute("Event", eventDetails);
				versionNode.setAttribute(StatisticsHelper.DOCUMENT_DICTIONARY_TERM_COUNT, String.valueOf(docSetDocumentDictionary));
				versionNode.setAttribute(StatisticsHelper.FOLDER_DICTIONARY_TERM_COUNT, String.valueOf(docSetFolderDictionary));
				changeOverTimeNode.insertBefore(versionNode, changeOverTimeNode.getFirstChild());

				if (changeOverTimeNode.getParentNode() == null) {
					docSetNode.appendChild(changeOverTimeNode);
				}
			}
			//FOLDER TERM
			if (event == 2 || event == 1 || event == 10) {
				FolderTermFrequencyService folderTermFrequencyService = ApplicationContextUtils.getApplicationContext().getBean(FolderTermFrequencyService.class);
				folderTermFrequencyService.updateDocSetTermFrequencies(folderId);

				documentRepository.refreshDocGroupView(folderId);
				folderRepository.refreshFolderGroupView(folderId);
			}
		} // end if (!skipDocSetStats)

		// Runs even when both skip flags are set, then simply re-serializing the stats as loaded.
		folderRepository.saveFolderStats(XMLUtils.convertDocToString(sourceDoc, false), folderId);
	}

	/**
	 * Creates (or retrieve if created already) a "ChangeOverTime" node from parent element.
	 * @param parent
	 * 		The parent Element
	 * @param sourceDoc
	 * 		The source XML document
	 * @return
	 * The creates/retrieved ChangeOverTime element
	 */
	private Element createChangeOverTimeNode(Element parent, Document sourceDoc) {

		XPath xpath = XPathFactory.newInstance().newXPath();
		Element changeOverTimeNode = null;
		try {
			changeOverTimeNode = (Element) xpath.evaluate("ChangeOverTime", parent, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			log.debug("Error evaluating XPath expression", e);
		}
		if (changeOverTimeNode == null) {
			changeOverTimeNode = sourceDoc.createElement("ChangeOverTime");
		}
		return changeOverTimeNode;

	}
}
