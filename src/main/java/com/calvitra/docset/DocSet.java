/*
 * Helpers for the XML stats document stored on a folder. One appends a folder-move change event
 * under the DocSet element and writes the whole stats back as a string. The other returns the
 * DocSet's Document elements keyed by name, in the order of the folder's documents. Both static
 * methods work on org.w3c.dom trees and use the first DocSet element found. An instance only holds
 * the services passed to its constructor.
 */
package com.calvitra.docset;

import com.calvitra.analysis.DocumentAnalysisService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.FolderUtils;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.XMLUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Slf4j
public class DocSet {
    public final static String EVENT_FORMAT = "EventFormat";
    public final static String EVENT_ID = "EventID";
    public final static String EVENT = "Event";
    public final static String QUALITY = "quality";
    public final static String DOCUMENT = "Document";
    public final static String DOC_SET = "DocSet";
    TermListManager manager;
    DocumentAnalysisService documentAnalysisService;
    FolderRepository folderRepository;
    DocumentRepository documentRepository;


    public DocSet(TermListManager manager, DocumentAnalysisService documentAnalysisService, FolderRepository folderRepository, DocumentRepository documentRepository) {
        this.manager = manager;
        this.documentAnalysisService = documentAnalysisService;
        this.folderRepository = folderRepository;
        this.documentRepository = documentRepository;
    }


    /**
     * Reads the folder's stats and adds a change node under the first DocSet element. It fills in
     * the event attributes and copies the DocSet quality onto the new node, then stores the
     * serialized document back on the folder. Any exception is logged at debug level and rethrown
     * unchanged.
     */
    public static void addMoveFolderChangeHistory(Folder folder, String newParentName) throws Exception {
        try {

            Document folderStats = folder.getStatsAsDoc();

            Element docSetNode = (Element) folderStats.getElementsByTagName(DOC_SET).item(0);

            Element versionNode = FolderUtils.createChangeNode(docSetNode);
            versionNode.setAttribute(EVENT_FORMAT, "2");
            versionNode.setAttribute(EVENT_ID, Integer.toString(16));
            versionNode.setAttribute(EVENT, "Folder '" + folder.getName() + "' moved to '" + newParentName + "'");
            versionNode.setAttribute(QUALITY, docSetNode.getAttribute(QUALITY));
            // Serializing must come after all attribute changes, because the folder keeps its
            // stats as a string and edits to the parsed DOM are otherwise lost.
            folder.setStats(XMLUtils.convertDocToString(folderStats, false));

        } catch (Exception e) {
            log.debug("Error adding move change history", e);
            throw e;
        }
    }

    /**
     * Returns the Document elements that match the folder's documents, in docList order. Elements
     * with no matching document are dropped, and documents with no element are skipped. A null
     * docList is replaced by the folder's documents from the repository bean. Example: elements A,
     * B, C and docList [C, X, A] give {C, A}.
     */
    public static LinkedHashMap<String, Element> getOrderedDocumentNodes(Element docSetNode, int folderId, List<VTDocument> docList) throws Exception {

        NodeList docNodeList = docSetNode.getElementsByTagName(DOCUMENT);

        // first - get the actual ordered map for documents in folder
        LinkedHashMap<String, Element> sortedDocNodes = new LinkedHashMap<>();
        //so we can lookup by doc name
        Map<String, Element> docNodes = new HashMap<String, Element>();

        int docNodeListLength =  docNodeList.getLength();
        // getElementsByTagName searches all descendants, not only direct children; if two elements
        // share a name attribute, the later one replaces the earlier one in the lookup map.
        for (int j = 0; j < docNodeListLength; j++) {
            Element docNode = (Element) docNodeList.item(j);
            docNodes.put(docNode.getAttribute("name"), docNode);
        }

        // if it was already available  - not reset it again to avoid unnecessary l/ups
        docList = (docList == null) ?  ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class).getDocumentsInFolder(folderId) : docList;

        // LinkedHashMap keeps insertion order, so the result follows docList; a repeated document
        // name keeps its first position and maps to the same element.
        for(VTDocument doc : docList) {
            if (docNodes.get(doc.getName()) != null) {
                sortedDocNodes.put(doc.getName(), docNodes.get(doc.getName()));
            }
        }
        return sortedDocNodes;
    }

}
