/*
 * Holds one workspace activity event for display and export, built from a WorkspaceActivityRecord
 * by getWorkspaceActivityFromRecord, and formats its timestamp for display.
 */
package com.calvitra.workspaceactivity;

import com.google.gson.annotations.Expose;
import com.calvitra.documentstore.db.tables.records.WorkspaceActivityRecord;
import com.calvitra.utils.DisplayDateFormats;

import java.time.ZoneId;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

@Getter
@Setter
public class WorkspaceActivity {
    private int activityId;
    private int workspaceId;
    private int docId;
    private int docSetId;
    @Expose
    private Date timestamp;
    @Expose
    private int activityTypeId;
    @Expose
    private String activityDescription;
    @Expose
    private String userName;
    private String docName;
    private String docSetName;
    private int numberUsers;
    private Date expiryDate;
    @Expose
    private String workspaceName;
    @Expose
    private String licenseType;

    @NotNull
    public static WorkspaceActivity getWorkspaceActivityFromRecord(WorkspaceActivityRecord row) {
        WorkspaceActivity activity = new WorkspaceActivity();
        activity.setActivityDescription(row.getDescription());
        activity.setUserName(row.getUserName());

        // Record values may be null; skipping them leaves the matching int fields at 0 and the
        // timestamp null.
        if(row.getTypeId() != null){
            activity.setActivityTypeId(row.getTypeId());
        }
        if(row.getDocId() != null){
            activity.setDocId(row.getDocId());
        }
        if(row.getFolderId() !=null){
            activity.setDocSetId(row.getFolderId());
        }
        if(row.getEventTimestamp() !=null){
            // Keeps only millisecond precision of the record's timestamp.
            activity.setTimestamp(new Date(row.getEventTimestamp().toInstant().toEpochMilli()));
        }
        if(row.getWorkspaceId() !=null){
            activity.setWorkspaceId(row.getWorkspaceId());
        }
        return activity;
    }

    public String getTimeAsFormattedString() {
        Date timestamp = getTimestamp();
        // Formats in the server's default zone, not the viewer's; a missing timestamp gives an
        // empty string.
        return timestamp == null ? "" : DisplayDateFormats.DATE_TIME.format(timestamp.toInstant().atZone(ZoneId.systemDefault()));
    }
}
