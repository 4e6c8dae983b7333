package com.calvitra.report.excel.model.dto.context;

import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.report.ReportType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A report request as the report writers need it after the request is gone: who asks, in which
 * workspace, the request's parameters (copied), where report files go, and what the writers learn
 * on the way (document id and language, the folder and document being reported).
 */
@Getter
@Setter
public class ReportContext {

    /** The folder and document a report is being written for. */
    @Getter
    @Setter
    public static class DocumentContext {
        private Folder folder;
        private VTDocument document;
    }

    private final String userName;
    private final String workspaceName;
    private final int workspaceId;
    private final String reportsPath;
    private final Map<String, String[]> parameters = new LinkedHashMap<>();
    private final DocumentContext documentContext = new DocumentContext();
    private Integer docId;
    private String docLanguageDetected;
    private boolean addMacros;
    private boolean categoryAsCommentAuthor;
    private String reportType;
    private ReportType reportTypeEnum;

    public ReportContext(String userName, String workspaceName, int workspaceId, HttpServletRequest request, String reportsPath) {
        this.userName = userName;
        this.workspaceName = workspaceName;
        this.workspaceId = workspaceId;
        this.reportsPath = reportsPath;
        if (request != null) {
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values.clone()));
        }
    }

    /** The parameter's first value, or null. */
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /** The parameter's values; empty when it was not given. */
    public String[] getParameterValues(String name) {
        String[] values = parameters.get(name);
        return values == null ? new String[0] : values;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, new String[]{value});
    }

    /** The name of the document reported ("doc" parameter). */
    public String getDoc() {
        return getParameter("doc");
    }

    public boolean getCategoryAsCommentAuthor() {
        return categoryAsCommentAuthor;
    }

    @Override
    public String toString() {
        return "ReportContext{user=" + userName + ", workspace=" + workspaceId + ", type=" + reportType
                + ", parameters=" + Arrays.toString(parameters.keySet().toArray()) + "}";
    }
}
