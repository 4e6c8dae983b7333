/*
 * Reads change history from a folder's statistics XML and shapes it for display or CSV. Both query
 * methods find the first DocSet element and collect Change elements under a ChangeOverTime
 * element, either for one document matched by name or for the folder plus every Document under it,
 * merged by ActivityFilter.combineNodes. buildResponseFromChangeOverTimeNodes then turns them into
 * ActivityResponse items, filters them by event text and sorts them. downloadCsvReport takes an
 * already built list, renders it as three columns in the caller's time zone and hands the text to
 * CsvService.
 */
package com.calvitra.activity.service;

import com.calvitra.activity.dto.ActivityReportColumn;
import com.calvitra.activity.dto.ActivityResponse;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.enums.SortDirection;
import com.calvitra.common.service.CsvService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.exception.CSVReportException;
import com.calvitra.service.FolderService;
import com.calvitra.spring.ActivityFilter;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.workspaceactivity.service.ActivityReportCsvExporter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Service
public class ActivityService {

    /**
     * Element names looked up in the statistics XML; ChangeOverTime holds the Change entries.
     */
    public static final String CHANGE_OVER_TIME = "ChangeOverTime";
    public static final String CHANGE = "Change";
    private final ContextManagerService contextManagerService;
    private final DocumentRepository documentRepository;
    private final FolderService folderService;
    private final ActivityReportCsvExporter activityReportCsvExporter;
    private final CsvService csvService;

    public ActivityService(ContextManagerService contextManagerService,
                           DocumentRepository documentRepository,
                           FolderService folderService,
                           ActivityReportCsvExporter activityReportCsvExporter, CsvService csvService) {
        this.contextManagerService = contextManagerService;
        this.documentRepository = documentRepository;
        this.folderService = folderService;
        this.activityReportCsvExporter = activityReportCsvExporter;
        this.csvService = csvService;
    }

    public List<ActivityResponse> getDocumentActivity(int folderId,
                                                      int documentId,
                                                      SortDirection order,
                                                      ActivityReportColumn column,
                                                      String filter) throws SQLException, DatatypeConfigurationException, IOException, ParserConfigurationException, SAXException, XPathExpressionException {
        // The document is looked up in the workspace of the current context; only its name is
        // used, to find its node in the folder statistics.
        VTDocument document = documentRepository.getDocument(contextManagerService.getContext().getWorkspaceId(), documentId);
        Document folderStats = folderService.getFolder(folderId).getStatsAsDoc();
        // Only the first DocSet element is used; the document XPath below also relies on it being
        // the root element.
        Element folderNode = (Element) folderStats.getElementsByTagName("DocSet").item(0);
        // A new XPath object is made per call rather than shared, as XPath instances are not
        // thread-safe.
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<Node> changeOverTimeNodes = getActivityForDocument(document.getName(), folderNode, xpath);
        return buildResponseFromChangeOverTimeNodes(changeOverTimeNodes, order, column, filter);
    }

    public List<ActivityResponse> getFolderActivity(Integer folderId,
                                                    SortDirection order,
                                                    ActivityReportColumn column,
                                                    String filter) throws SQLException, IOException, ParserConfigurationException, SAXException, XPathExpressionException, DatatypeConfigurationException {
        Folder folder = folderService.getFolder(folderId);
        Document folderStats = folder.getStatsAsDoc();
        Element folderNode = (Element) folderStats.getElementsByTagName("DocSet").item(0);
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<Node> changeOverTimeNodes = getActivityForFolder(folderNode, xpath);
        return buildResponseFromChangeOverTimeNodes(changeOverTimeNodes, order, column, filter);
    }

    public void downloadCsvReport(List<ActivityResponse> activityResponse,
                                  ZoneId zoneId,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws CSVReportException, IOException {
        // Header and rows are built separately and must list columns in the same order: date,
        // description, user.
        String report = activityReportCsvExporter.createReport(getCsvHeader(), getCsvData(activityResponse, zoneId));
        csvService.downloadCsv(report, "Activity", request, response);
    }

    private List<Node> getActivityForDocument(String docName, Element folderNode, XPath xpath) throws XPathExpressionException {
        // The name is passed through an attribute so it is never spliced into the XPath expression.
        folderNode.setAttribute("SearchDocName", docName);
        // The relative path searches only direct Document children of folderNode, while the
        // absolute /DocSet/@SearchDocName reads the attribute just set, which is why folderNode
        // must be the root DocSet. With NODE only the first match is returned, so with a duplicate
        // name the earlier entry wins.
        Element docNode = (Element) xpath.evaluate("Document[@name=/DocSet/@SearchDocName]", folderNode, XPathConstants.NODE);
        // No document of that name yields an empty result instead of an error.
        if (docNode == null) {
            return Collections.emptyList();
        }
        // Only the first ChangeOverTime child of the document is read.
        Element docChangeOverTimeNode = (Element) xpath.evaluate(CHANGE_OVER_TIME, docNode, XPathConstants.NODE);
        if (docChangeOverTimeNode == null) {
            return Collections.emptyList();
        }
        return getChangeNodesFromChangeTimeNode(docChangeOverTimeNode);
    }

    private List<Node> getActivityForFolder(Element docSetNode, XPath xpath) throws XPathExpressionException {
        Element docSetChangeOverTimeNode = (Element) xpath.evaluate(CHANGE_OVER_TIME, docSetNode, XPathConstants.NODE);
        // This list is a LinkedList that the next call appends to, so the folder's own changes
        // come first, then each document's in document order, before the whole list goes to
        // combineNodes.
        List<Node> changeOverTimeList = getChangeNodesFromChangeTimeNode(docSetChangeOverTimeNode);
        getChangeNodesFromChangeTimeNodesForDocumentsInFolder(docSetNode, xpath, changeOverTimeList);
        return ActivityFilter.combineNodes(changeOverTimeList);
    }

    private void getChangeNodesFromChangeTimeNodesForDocumentsInFolder(Element docSetNode, XPath xpath, List<Node> changeOverTimeList) throws XPathExpressionException {
        // getElementsByTagName returns every descendant Document element in document order, not
        // only direct children, so documents nested deeper are included.
        NodeList docNodes = docSetNode.getElementsByTagName("Document");
        for (int l = 0; l < docNodes.getLength(); l++) {
            Element docNode = (Element) docNodes.item(l);
            if (docNode.getNodeType() == Node.ELEMENT_NODE && docNode.getNodeName().equals("Document")) {
                Element docChangeOverTimeNode = (Element) xpath.evaluate(CHANGE_OVER_TIME, docNode, XPathConstants.NODE);
                if (docChangeOverTimeNode == null) {
                    continue;
                }

                // Only direct children of ChangeOverTime are scanned; text and comment nodes, and
                // elements with other names, are skipped by the check below.
                NodeList docChangeNodes = docChangeOverTimeNode.getChildNodes();
                for (int k = 0; k < docChangeNodes.getLength(); k++) {
                    Node changeNode = docChangeNodes.item(k);
                    if (changeNode.getNodeType() == Node.ELEMENT_NODE && changeNode.getNodeName().equals(CHANGE)) {
                        Element changeNodeElement = (Element) changeNode;
                        changeOverTimeList.add(changeNodeElement);
                    }
                }
            }

        }
    }

    private List<ActivityResponse> buildResponseFromChangeOverTimeNodes(List<Node> changeOverTimeNodes,
                                                                        SortDirection order,
                                                                        ActivityReportColumn column,
                                                                        String filter) throws DatatypeConfigurationException {
        List<ActivityResponse> activityList = new ArrayList<>();
        for (Node changeOverTime : changeOverTimeNodes) {
            // Non-element nodes and elements not named Change in the incoming list are skipped.
            if (changeOverTime.getNodeType() == Node.ELEMENT_NODE && changeOverTime.getNodeName().equals(CHANGE)) {
                Element testElement = (Element) changeOverTime;
                long time = 0;
                if (testElement.hasAttribute("DateTime")) {
                    // DateTime is parsed as an XML Schema dateTime string and converted to epoch
                    // milliseconds; a malformed value throws from the DatatypeFactory call rather
                    // than being skipped.
                    time = DatatypeFactory.newInstance()
                            .newXMLGregorianCalendar(changeOverTime.getAttributes().getNamedItem("DateTime").getTextContent()).toGregorianCalendar().getTimeInMillis();
                }
                // An entry without DateTime keeps time 0 and is dropped, as is any entry at or
                // before the epoch, since only positive times pass.
                if (time > 0) {
                    String user = getAttribute(testElement, "user");
                    String event = getAttribute(testElement, "Event");
                    String eventId = getAttribute(testElement, "EventID");
                    // Example: an EventID of "-1", or an empty or missing attribute, gives null;
                    // "42" is kept as is.
                    eventId = (eventId.equals("-1") || eventId.isEmpty()) ? null : eventId;

                    // The filter is a case-sensitive substring match on Event. An empty filter
                    // keeps every entry, while any non-empty filter drops entries whose Event is
                    // missing, since that reads as an empty string.
                    if (filter.isEmpty() || event.contains(filter)) {
                        ActivityResponse activityResponse = new ActivityResponse();
                        activityResponse.setDate(time);
                        activityResponse.setUser(user);
                        activityResponse.setEvent(event);
                        activityResponse.setEventId(eventId);

                        activityList.add(activityResponse);
                    }
                }
            }
        }
        sortActivityList(activityList, order, column);
        return activityList;
    }

    /**
     * Missing attributes come back as an empty string, never null, so the contains check and the
     * string comparators used in sorting do not meet null values from here.
     */
    private static String getAttribute(Element testElement, String attributeName) {
        if (testElement.hasAttribute(attributeName)) {
            return testElement.getAttributes().getNamedItem(attributeName).getTextContent();
        } else {
            return "";
        }
    }

    @NotNull
    private List<Node> getChangeNodesFromChangeTimeNode(Element changeOverTimeNode) {
        // Only direct Change children are kept, in document order. The returned LinkedList is
        // mutable, and the folder path appends further nodes to it.
        NodeList changeNodes = changeOverTimeNode.getChildNodes();
        List<Node> changeOverTimeList = new LinkedList<>();
        for (int i = 0; i < changeNodes.getLength(); i++) {
            Node changeNode = changeNodes.item(i);
            if (changeNode.getNodeType() == Node.ELEMENT_NODE && changeNode.getNodeName().equals(CHANGE)) {
                changeOverTimeList.add(changeNode);
            }
        }
        return changeOverTimeList;
    }

    private static void sortActivityList(List<ActivityResponse> responses,
                                         SortDirection order,
                                         ActivityReportColumn column) {
        // Each column and direction pair picks one comparator; any other combination, including a
        // null column or order, leaves the list in build order. Strings compare case-sensitively,
        // so ascending by user puts "Zed" before "alice". List.sort is stable, so equal keys keep
        // their build order.
        if (ActivityReportColumn.EVENT_TIMESTAMP.equals(column) && SortDirection.DESC == order) {
            responses.sort(Comparator.comparing(ActivityResponse::getDate).reversed());
        } else if (ActivityReportColumn.EVENT_TIMESTAMP.equals(column) && SortDirection.ASC == order) {
            responses.sort(Comparator.comparing(ActivityResponse::getDate));
        } else if (ActivityReportColumn.DESCRIPTION.equals(column) && SortDirection.DESC == order) {
            responses.sort(Comparator.comparing(ActivityResponse::getEvent).reversed());
        } else if (ActivityReportColumn.DESCRIPTION.equals(column) && SortDirection.ASC == order) {
            responses.sort(Comparator.comparing(ActivityResponse::getEvent));
        } else if (ActivityReportColumn.USER.equals(column) && SortDirection.DESC == order) {
            responses.sort(Comparator.comparing(ActivityResponse::getUser).reversed());
        } else if (ActivityReportColumn.USER.equals(column) && SortDirection.ASC == order) {
            responses.sort(Comparator.comparing(ActivityResponse::getUser));
        }

    }

    /**
     * Column titles, in the same order as each row from getCsvData.
     */
    private String[] getCsvHeader() {
        return new String[]{
                "Date/Time",
                "Description",
                "User"
        };
    }

    private List<String[]> getCsvData(List<ActivityResponse> activityResponse, ZoneId zoneId) {
        List<String[]> lines = new ArrayList<>();
        for (ActivityResponse response : activityResponse) {
            // The stored epoch milliseconds are shown as wall-clock time in the caller's zone, so
            // one instant prints differently for different zones.
            Instant instant = Instant.ofEpochMilli(response.getDate());
            ZonedDateTime zonedDateTime = instant.atZone(zoneId);
            // Each row follows getCsvHeader: formatted date, event text, user.
            lines.add(new String[]{
                    zonedDateTime.format(DisplayDateFormats.DATE_TIME),
                    response.getEvent(),
                    response.getUser()
            });
        }
        return lines;
    }
}
