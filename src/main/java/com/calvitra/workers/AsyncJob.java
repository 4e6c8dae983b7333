/*
 * Holds the state of one background job (owner, workspace, type, status, timestamps and a JSON
 * meta-info tree) so workers can update it and callers can poll it. A job starts as QUEUED.
 * setStatus stamps startTime on RUNNING and completedTime on COMPLETE, while complete and fail
 * replace the meta info and set the final status in one locked step. Status and meta-info access
 * share the instance lock, and snapshot copies every field under that lock so a reader gets a
 * consistent view. Unknown properties are ignored when a job is deserialized from JSON.
 */
package com.calvitra.workers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.activitylog.enums.ActivitySourceType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsyncJob {

    private long jobId;
    private long workspaceId;
    private String user_email;

    /**
     * Each status carries a lower-case text name that toString returns and fromString reads, so
     * string output shows that text rather than the constant name.
     */
    public enum JobStatus {
        /**
         * Value is "queued", indicating the job has been queued for execution.
         */
        QUEUED("queued"),
        /**
         * Value is "complete".
         */
        COMPLETE("complete"),
        RUNNING("running"),
        /**
         * Value is "error".
         */
        ERROR("error"),
        /**
         * Value is "outOfSync".
         */
        OUT_OF_SYNC("outOfSync");

        private final String statusName;

        JobStatus(String statusName) {
            this.statusName = statusName;

        }

        public String getStatusName() {
            return statusName;
        }

        public String toString() {
            return getStatusName();
        }

        /**
         * Matches the text name case-insensitively, not the constant name: "OUTOFSYNC" yields
         * OUT_OF_SYNC, while "OUT_OF_SYNC" or null throws IllegalArgumentException.
         */
        public static JobStatus fromString(String text) {
            if (text != null) {
                for (JobStatus js : JobStatus.values()) {
                    if (text.equalsIgnoreCase(js.statusName)) {
                        return js;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }

    public enum JobType {
        /**
         * Value is "report".
         */
        REPORT("report"),

        // An asynchronous file upload.
        FILE_UPLOAD("file_upload");

        private final String jobTypeName;

        JobType(String jobTypeName) {
            this.jobTypeName = jobTypeName;
        }

        public String getJobTypeName() {
            return jobTypeName;
        }

        public String toString() {
            return getJobTypeName();
        }

        /**
         * Uses the same lookup as JobStatus.fromString: "FILE_UPLOAD" matches because case is
         * ignored, and null or unmatched text throws IllegalArgumentException.
         */
        public static JobType fromString(String text) {
            if (text != null) {
                for (JobType jt : JobType.values()) {
                    if (text.equalsIgnoreCase(jt.getJobTypeName())) {
                        return jt;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }

    /**
     * Every new job begins QUEUED until a worker moves it on through setStatus.
     */
    private JobStatus status = JobStatus.QUEUED;

    private JobType jobType;

    private JsonNode jobMetaInfo;

    private String requestTransactionID;

    private Date startTime;

    private Date requestedTime;

    private Date completedTime;

    private long userId;

    private ActivitySourceType activitySourceType;
    
    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public long getWorkspaceId() {
	return workspaceId;
    }

    public void setWorkspaceId(long workspaceId) {
	this.workspaceId = workspaceId;
    }

    public String getUserEmail() {
	return user_email;
    }

    public void setUserEmail(String user_email) {
	this.user_email = user_email;
    }

    public synchronized JobStatus getStatus() {
        return status;
    }

    /**
     * Only RUNNING and COMPLETE stamp the current time, and setting RUNNING again overwrites
     * startTime. ERROR, QUEUED and OUT_OF_SYNC leave both timestamps untouched, so a failed job
     * keeps whatever completedTime it already had.
     */
    public synchronized void setStatus(JobStatus status) {
        this.status = status;
        if ( status == JobStatus.RUNNING ) {
            setStartTime(Calendar.getInstance().getTime());
        } else if ( status == JobStatus.COMPLETE ) {
            setCompletedTime(Calendar.getInstance().getTime());
        }
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public synchronized JsonNode getJobMetaInfo() {
        return jobMetaInfo;
    }

    public synchronized void setJobMetaInfo(JsonNode jobMetaInfo) {
        this.jobMetaInfo = jobMetaInfo;
    }

    /**
     * Replaces the whole meta-info tree with the parsed JSON. Malformed text throws IOException
     * before the assignment, so the previous tree stays in place.
     */
    public synchronized void parseJobMetaInfo(String jsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.findAndRegisterModules();
        jobMetaInfo = mapper.readTree(jsonString);
    }

    /**
     * Turns each map entry into a string-valued property of a JSON object and replaces any earlier
     * meta info rather than merging with it.
     */
    public synchronized void parseJobMetaInfo(Map<String, String> metaInfo) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.findAndRegisterModules();
        jobMetaInfo = mapper.valueToTree(metaInfo);
    }

    /**
     * Meta info is stored before the status changes, and both happen under one lock, so no
     * synchronized reader can see the new status while the old meta info is still in place.
     */
    public synchronized void complete(Map<String, String> metaInfo) {
        parseJobMetaInfo(metaInfo);
        setStatus(JobStatus.COMPLETE);
    }

    public synchronized void fail(Map<String, String> metaInfo) {
        parseJobMetaInfo(metaInfo);
        setStatus(JobStatus.ERROR);
    }

    /**
     * Builds a detached copy under the lock. The JSON tree is deep-copied so later edits to this
     * job do not show in the copy, but the Date fields still point at the same Date objects.
     */
    public synchronized AsyncJob snapshot() {
        AsyncJob copy = new AsyncJob();
        copy.jobId = jobId;
        copy.workspaceId = workspaceId;
        copy.user_email = user_email;
        copy.status = status;
        copy.jobType = jobType;
        copy.jobMetaInfo = jobMetaInfo == null ? null : jobMetaInfo.deepCopy();
        copy.requestTransactionID = requestTransactionID;
        copy.startTime = startTime;
        copy.requestedTime = requestedTime;
        copy.completedTime = completedTime;
        copy.userId = userId;
        copy.activitySourceType = activitySourceType;
        return copy;
    }

    public String getRequestTransactionID() {
        return requestTransactionID;
    }

    public void setRequestTransactionID(String requestTransactionID) {
        this.requestTransactionID = requestTransactionID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getRequestedTime() {
        return requestedTime;
    }

    public void setRequestedTime(Date requestedTime) {
        this.requestedTime = requestedTime;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public void setActivitySourceType(ActivitySourceType activitySourceType) {
        this.activitySourceType = activitySourceType;
    }

    public ActivitySourceType getActivitySourceType() {
        return activitySourceType;
    }
}
