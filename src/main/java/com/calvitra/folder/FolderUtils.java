/*
 * Builds and reads the XML folder stats document: a DocSet root whose ChangeOverTime child holds
 * Change records, newest first. createNewFolderStats makes a fresh document and records a creation
 * Change through createChangeNode. createChangeNode finds or makes the ChangeOverTime element and
 * stamps each Change with the event date and user from ContextManager's current Context, so a
 * context must be set before these calls. getChangeNode later finds that creation record by its
 * EventID of 11, and getChangeNodeCreationDate turns its DateTime into display text.
 */
package com.calvitra.folder;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.utils.DisplayDateFormats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Slf4j
public class FolderUtils {

    public static final String CHANGE_OVER_TIME = "ChangeOverTime";

    private FolderUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static Document createNewFolderStats(String folderName) throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        Document sourceDoc = documentBuilderFactory.newDocumentBuilder().newDocument();
        Element docSetNode = sourceDoc.createElement("DocSet");
        sourceDoc.appendChild(docSetNode);
        // Both counts start at -1 on a new folder; StatisticsHelper later overwrites
        // folderDictionaryTermCount on DocSet when it recomputes the docset totals.
        docSetNode.setAttribute("quality", "-1");
        docSetNode.setAttribute("folderDictionaryTermCount", "-1");

        addNewFolderChangeHistory(folderName, sourceDoc);
        return sourceDoc;
    }

    /**
     * Adds analysis information to folder stats to indicate that the folder has been created.
     *
     * @param folderName   The name of the folder being created.
     * @param doc          The folder stats document
     */
    private static void addNewFolderChangeHistory(String folderName, Document doc) {
        Context ctx = ContextManager.getContext();
        Element docSetNode = (Element) doc.getElementsByTagName("DocSet").item(0);
        // createChangeNode supplies DateTime and user; the attributes below make this Change the
        // creation record that getChangeNode later matches on EventID 11.
        Element versionNode = createChangeNode(docSetNode);
        versionNode.setAttribute("EventID", Integer.toString(11));
        versionNode.setAttribute("EventFormat", "2");
        versionNode.setAttribute("Event", String.format("Folder '%s' created", folderName) + " by " + ctx.getUsername());
        versionNode.setAttribute("quality", "-1");
        versionNode.setAttribute("folderDictionaryTermCount", "-1");
    }

    /**
     * Creates (or retrieves if created already) a "ChangeOverTime" node from parent element.
     *
     * @param parent
     *          The parent Element
     * @param sourceDoc
     *          The source XML document
     * @return
     * The creates/retrieved ChangeOverTime element
     */
    public static Element createChangeOverTimeNode(Element parent, Document sourceDoc) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element changeOverTimeNode = null;
        try {
            // A relative XPath naming a child element; with NODE the first matching child in
            // document order is returned, or null when there is none.
            changeOverTimeNode = (Element) xpath.evaluate(CHANGE_OVER_TIME, parent, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            log.debug("Failed to evaluate XPath expression", e);
        }
        if (changeOverTimeNode == null) {
            changeOverTimeNode = sourceDoc.createElement(CHANGE_OVER_TIME);
        }
        return changeOverTimeNode;
    }

    /**
     * Create a new *Change* node as the first child of the ChangeOverTime node.
     *
     * @param parentNode The parent node where the Change need to be appended
     * @return the newly create change node.
     */
    public static Element createChangeNode(Element parentNode) {
        Context ctx = ContextManager.getContext();
        Document folderStats = parentNode.getOwnerDocument();

        Element changeOverTimeNode = createChangeOverTimeNode(parentNode, folderStats);

        Element versionNode = folderStats.createElement("Change");
        versionNode.setAttribute("DateTime", ctx.getEventDate());
        versionNode.setAttribute("user", ctx.getUsername());
        // Inserting before the current first child keeps the list newest first; on an empty list
        // getFirstChild is null and insertBefore simply appends.
        changeOverTimeNode.insertBefore(versionNode, changeOverTimeNode.getFirstChild());
        // appendChild on an element already under parentNode moves it to the end rather than
        // duplicating it, so in both the found and the new case parentNode ends with one
        // ChangeOverTime as its last child.
        parentNode.appendChild(changeOverTimeNode);
        return versionNode;
    }

    /**
     * Return a folder stats "Change" node that represents the creation.
     *
     * @param docSetNode the root node of folder stats
     * @return the creation event change node in the folder stats. the creation node may not exist null will be returned
     * @throws XPathExpressionException None expected
     */
    public static Element getChangeNode(Element docSetNode) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element changeNode = null;
        Element changeParentNode = (Element) xpath.evaluate("ChangeOverTime", docSetNode, XPathConstants.NODE);
        NodeList changeNodeList = changeParentNode.getElementsByTagName("Change");
        int changeNodeListLength = changeNodeList.getLength();
        for (int i = 0; i < changeNodeListLength; i++) {
            Element nextChangeNode = (Element) changeNodeList.item(i);
            // Changes are stored newest first, so the loop scans from newest to oldest and stops
            // at the first creation record, leaving null if there is none.
            if (nextChangeNode.getAttribute("EventID").equals("11")) {
                changeNode = nextChangeNode;
                break;
            }
        }

        return changeNode;
    }

    /**
     * Return the formated event creation date.
     *
     * @param changeNode the change node that should be formated
     * @return the formated creation date
     * @throws ParseException if the attribute 'DateTime' cannot be parsed.
     */
    public static String getChangeNodeCreationDate(Element changeNode) throws ParseException {
        // Pattern letter counts are ignored when parsing numbers, so a fraction of .5 is read as 5
        // milliseconds, not 500; a DateTime without a fraction, or a missing attribute read as an
        // empty string, throws ParseException.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
        Date rawDate = formater.parse(changeNode.getAttribute("DateTime"));
        // Parsing uses the JVM default time zone and the conversion goes back to that same zone,
        // so the wall-clock fields are kept before DisplayDateFormats.DATE formats them.
        return DisplayDateFormats.DATE.format(rawDate.toInstant().atZone(ZoneId.systemDefault()));
    }
}
