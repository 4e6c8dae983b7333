/*
 * Holds one record of nineteen nullable values, whose names point to a run, its sequence counters,
 * timestamps and a final event's id, name, schema version, JSON payload and text. Callers build it
 * empty and fill it through setters, build it from all nineteen values at once, or copy another
 * instance. Nothing checks a value or ties one field to another. Value equality, hashing and the
 * text form all walk the same fields in declaration order, so any field added or removed must be
 * changed in all three and in both constructors.
 */
package com.calvitra.documentstore.db.tables.pojos;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.JSONB;

public class SseRun implements Serializable {

    /**
     * An explicit serialVersionUID keeps Java serialization from recomputing the class identity
     * when fields change, so a stream written before a field was added still reads back, with the
     * new field left null instead of failing with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a boxed or reference type, so null can stand for any value being absent; the
     * class never supplies a default.
     */
    private UUID             runId;
    private String           flowType;
    private Integer          workspaceId;
    private String           resourceType;
    private String           resourceId;
    private String           attemptKey;
    private String           audienceMode;
    private String           state;
    /**
     * Callers that unbox lastSequence or terminalSequence into a primitive long get a
     * NullPointerException while the field is still null.
     */
    private Long             lastSequence;
    private OffsetDateTime   createdAt;
    private OffsetDateTime   terminalAt;
    private OffsetDateTime   eventsExpireAt;
    private OffsetDateTime   snapshotExpiresAt;
    private Long             terminalSequence;
    private String           terminalEventId;
    private String           terminalEventName;
    private Integer          terminalSchemaVersion;
    /**
     * The JSONB value is held by reference; the setter and the copy constructor share the same
     * object with their source.
     */
    private JSONB            terminalPayload;
    private String           terminalWireData;

    /**
     * Leaves all nineteen fields null until setters fill them, so a fresh instance equals any
     * other fresh instance and hashes the same.
     */
    public SseRun() {}

    /**
     * Copies references field by field, so the copy is shallow and shares every object with value;
     * passing null throws a NullPointerException on the first field read.
     */
    public SseRun(SseRun value) {
        this.runId = value.runId;
        this.flowType = value.flowType;
        this.workspaceId = value.workspaceId;
        this.resourceType = value.resourceType;
        this.resourceId = value.resourceId;
        this.attemptKey = value.attemptKey;
        this.audienceMode = value.audienceMode;
        this.state = value.state;
        this.lastSequence = value.lastSequence;
        this.createdAt = value.createdAt;
        this.terminalAt = value.terminalAt;
        this.eventsExpireAt = value.eventsExpireAt;
        this.snapshotExpiresAt = value.snapshotExpiresAt;
        this.terminalSequence = value.terminalSequence;
        this.terminalEventId = value.terminalEventId;
        this.terminalEventName = value.terminalEventName;
        this.terminalSchemaVersion = value.terminalSchemaVersion;
        this.terminalPayload = value.terminalPayload;
        this.terminalWireData = value.terminalWireData;
    }

    /**
     * Parameters follow declaration order, which is also the toString order; many neighbours share
     * a type (eleven Strings, three OffsetDateTimes), so swapping two of them still compiles and
     * silently stores values in the wrong fields.
     */
    public SseRun(
        UUID             runId,
        String           flowType,
        Integer          workspaceId,
        String           resourceType,
        String           resourceId,
        String           attemptKey,
        String           audienceMode,
        String           state,
        Long             lastSequence,
        OffsetDateTime   createdAt,
        OffsetDateTime   terminalAt,
        OffsetDateTime   eventsExpireAt,
        OffsetDateTime   snapshotExpiresAt,
        Long             terminalSequence,
        String           terminalEventId,
        String           terminalEventName,
        Integer          terminalSchemaVersion,
        JSONB            terminalPayload,
        String           terminalWireData
    ) {
        this.runId = runId;
        this.flowType = flowType;
        this.workspaceId = workspaceId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.attemptKey = attemptKey;
        this.audienceMode = audienceMode;
        this.state = state;
        this.lastSequence = lastSequence;
        this.createdAt = createdAt;
        this.terminalAt = terminalAt;
        this.eventsExpireAt = eventsExpireAt;
        this.snapshotExpiresAt = snapshotExpiresAt;
        this.terminalSequence = terminalSequence;
        this.terminalEventId = terminalEventId;
        this.terminalEventName = terminalEventName;
        this.terminalSchemaVersion = terminalSchemaVersion;
        this.terminalPayload = terminalPayload;
        this.terminalWireData = terminalWireData;
    }

    public UUID getRunId() {
        return this.runId;
    }

    /**
     * Setters store whatever they are given, null included, with no validation and no change to
     * any other field.
     */
    public void setRunId(UUID runId) {
        this.runId = runId;
    }

    public String getFlowType() {
        return this.flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public Integer getWorkspaceId() {
        return this.workspaceId;
    }

    public void setWorkspaceId(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getResourceType() {
        return this.resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceId() {
        return this.resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getAttemptKey() {
        return this.attemptKey;
    }

    public void setAttemptKey(String attemptKey) {
        this.attemptKey = attemptKey;
    }

    public String getAudienceMode() {
        return this.audienceMode;
    }

    public void setAudienceMode(String audienceMode) {
        this.audienceMode = audienceMode;
    }

    public String getState() {
        return this.state;
    }

    /**
     * Changing state leaves terminalAt, terminalSequence and the other terminal fields untouched;
     * keeping them consistent is up to the caller.
     */
    public void setState(String state) {
        this.state = state;
    }

    public Long getLastSequence() {
        return this.lastSequence;
    }

    public void setLastSequence(Long lastSequence) {
        this.lastSequence = lastSequence;
    }

    public OffsetDateTime getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public OffsetDateTime getTerminalAt() {
        return this.terminalAt;
    }

    public void setTerminalAt(OffsetDateTime terminalAt) {
        this.terminalAt = terminalAt;
    }

    public OffsetDateTime getEventsExpireAt() {
        return this.eventsExpireAt;
    }

    public void setEventsExpireAt(OffsetDateTime eventsExpireAt) {
        this.eventsExpireAt = eventsExpireAt;
    }

    public OffsetDateTime getSnapshotExpiresAt() {
        return this.snapshotExpiresAt;
    }

    public void setSnapshotExpiresAt(OffsetDateTime snapshotExpiresAt) {
        this.snapshotExpiresAt = snapshotExpiresAt;
    }

    public Long getTerminalSequence() {
        return this.terminalSequence;
    }

    public void setTerminalSequence(Long terminalSequence) {
        this.terminalSequence = terminalSequence;
    }

    public String getTerminalEventId() {
        return this.terminalEventId;
    }

    public void setTerminalEventId(String terminalEventId) {
        this.terminalEventId = terminalEventId;
    }

    public String getTerminalEventName() {
        return this.terminalEventName;
    }

    public void setTerminalEventName(String terminalEventName) {
        this.terminalEventName = terminalEventName;
    }

    public Integer getTerminalSchemaVersion() {
        return this.terminalSchemaVersion;
    }

    public void setTerminalSchemaVersion(Integer terminalSchemaVersion) {
        this.terminalSchemaVersion = terminalSchemaVersion;
    }

    public JSONB getTerminalPayload() {
        return this.terminalPayload;
    }

    public void setTerminalPayload(JSONB terminalPayload) {
        this.terminalPayload = terminalPayload;
    }

    public String getTerminalWireData() {
        return this.terminalWireData;
    }

    public void setTerminalWireData(String terminalWireData) {
        this.terminalWireData = terminalWireData;
    }

    /**
     * Value equality: two instances are equal only when all nineteen fields match pairwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof means a subclass instance never equals an SseRun even
        // with identical fields, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        final SseRun other = (SseRun) obj;
        // Each field uses the same test: two nulls count as equal, a null against a non-null does
        // not, and otherwise the field's own equals decides; the first mismatch returns false, so
        // field order affects only speed.
        if (this.runId == null) {
            if (other.runId != null)
                return false;
        }
        else if (!this.runId.equals(other.runId))
            return false;
        if (this.flowType == null) {
            if (other.flowType != null)
                return false;
        }
        else if (!this.flowType.equals(other.flowType))
            return false;
        if (this.workspaceId == null) {
            if (other.workspaceId != null)
                return false;
        }
        else if (!this.workspaceId.equals(other.workspaceId))
            return false;
        if (this.resourceType == null) {
            if (other.resourceType != null)
                return false;
        }
        else if (!this.resourceType.equals(other.resourceType))
            return false;
        if (this.resourceId == null) {
            if (other.resourceId != null)
                return false;
        }
        else if (!this.resourceId.equals(other.resourceId))
            return false;
        if (this.attemptKey == null) {
            if (other.attemptKey != null)
                return false;
        }
        else if (!this.attemptKey.equals(other.attemptKey))
            return false;
        if (this.audienceMode == null) {
            if (other.audienceMode != null)
                return false;
        }
        else if (!this.audienceMode.equals(other.audienceMode))
            return false;
        if (this.state == null) {
            if (other.state != null)
                return false;
        }
        else if (!this.state.equals(other.state))
            return false;
        if (this.lastSequence == null) {
            if (other.lastSequence != null)
                return false;
        }
        else if (!this.lastSequence.equals(other.lastSequence))
            return false;
        // OffsetDateTime.equals compares the local time and the offset, so 10:00Z and 11:00+01:00
        // are the same instant yet make two records unequal here.
        if (this.createdAt == null) {
            if (other.createdAt != null)
                return false;
        }
        else if (!this.createdAt.equals(other.createdAt))
            return false;
        if (this.terminalAt == null) {
            if (other.terminalAt != null)
                return false;
        }
        else if (!this.terminalAt.equals(other.terminalAt))
            return false;
        if (this.eventsExpireAt == null) {
            if (other.eventsExpireAt != null)
                return false;
        }
        else if (!this.eventsExpireAt.equals(other.eventsExpireAt))
            return false;
        if (this.snapshotExpiresAt == null) {
            if (other.snapshotExpiresAt != null)
                return false;
        }
        else if (!this.snapshotExpiresAt.equals(other.snapshotExpiresAt))
            return false;
        if (this.terminalSequence == null) {
            if (other.terminalSequence != null)
                return false;
        }
        else if (!this.terminalSequence.equals(other.terminalSequence))
            return false;
        if (this.terminalEventId == null) {
            if (other.terminalEventId != null)
                return false;
        }
        else if (!this.terminalEventId.equals(other.terminalEventId))
            return false;
        if (this.terminalEventName == null) {
            if (other.terminalEventName != null)
                return false;
        }
        else if (!this.terminalEventName.equals(other.terminalEventName))
            return false;
        if (this.terminalSchemaVersion == null) {
            if (other.terminalSchemaVersion != null)
                return false;
        }
        else if (!this.terminalSchemaVersion.equals(other.terminalSchemaVersion))
            return false;
        if (this.terminalPayload == null) {
            if (other.terminalPayload != null)
                return false;
        }
        else if (!this.terminalPayload.equals(other.terminalPayload))
            return false;
        if (this.terminalWireData == null) {
            if (other.terminalWireData != null)
                return false;
        }
        else if (!this.terminalWireData.equals(other.terminalWireData))
            return false;
        return true;
    }

    /**
     * Uses exactly the fields equals uses, so equal records always hash alike; changing a field
     * while the object is a key in a HashMap or HashSet leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Each step computes result = 31 * result + fieldHash, with 0 for a null field; with runId
        // and flowType both null the first two steps give 31 and then 961.
        int result = 1;
        result = prime * result + ((this.runId == null) ? 0 : this.runId.hashCode());
        result = prime * result + ((this.flowType == null) ? 0 : this.flowType.hashCode());
        result = prime * result + ((this.workspaceId == null) ? 0 : this.workspaceId.hashCode());
        result = prime * result + ((this.resourceType == null) ? 0 : this.resourceType.hashCode());
        result = prime * result + ((this.resourceId == null) ? 0 : this.resourceId.hashCode());
        result = prime * result + ((this.attemptKey == null) ? 0 : this.attemptKey.hashCode());
        result = prime * result + ((this.audienceMode == null) ? 0 : this.audienceMode.hashCode());
        result = prime * result + ((this.state == null) ? 0 : this.state.hashCode());
        result = prime * result + ((this.lastSequence == null) ? 0 : this.lastSequence.hashCode());
        result = prime * result + ((this.createdAt == null) ? 0 : this.createdAt.hashCode());
        result = prime * result + ((this.terminalAt == null) ? 0 : this.terminalAt.hashCode());
        result = prime * result + ((this.eventsExpireAt == null) ? 0 : this.eventsExpireAt.hashCode());
        result = prime * result + ((this.snapshotExpiresAt == null) ? 0 : this.snapshotExpiresAt.hashCode());
        result = prime * result + ((this.terminalSequence == null) ? 0 : this.terminalSequence.hashCode());
        result = prime * result + ((this.terminalEventId == null) ? 0 : this.terminalEventId.hashCode());
        result = prime * result + ((this.terminalEventName == null) ? 0 : this.terminalEventName.hashCode());
        result = prime * result + ((this.terminalSchemaVersion == null) ? 0 : this.terminalSchemaVersion.hashCode());
        result = prime * result + ((this.terminalPayload == null) ? 0 : this.terminalPayload.hashCode());
        // int multiplication wraps silently after nineteen rounds, so the result may be negative;
        // only agreement with equals matters.
        result = prime * result + ((this.terminalWireData == null) ? 0 : this.terminalWireData.hashCode());
        return result;
    }

    /**
     * Text form: class name, then every field in declaration order, comma separated and without
     * field names.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SseRun (");

        // StringBuilder.append prints a null field as the word null, so an empty instance yields
        // SseRun (null, null, …) with nineteen entries; the payload and wire data are printed in
        // full.
        sb.append(runId);
        sb.append(", ").append(flowType);
        sb.append(", ").append(workspaceId);
        sb.append(", ").append(resourceType);
        sb.append(", ").append(resourceId);
        sb.append(", ").append(attemptKey);
        sb.append(", ").append(audienceMode);
        sb.append(", ").append(state);
        sb.append(", ").append(lastSequence);
        sb.append(", ").append(createdAt);
        sb.append(", ").append(terminalAt);
        sb.append(", ").append(eventsExpireAt);
        sb.append(", ").append(snapshotExpiresAt);
        sb.append(", ").append(terminalSequence);
        sb.append(", ").append(terminalEventId);
        sb.append(", ").append(terminalEventName);
        sb.append(", ").append(terminalSchemaVersion);
        sb.append(", ").append(terminalPayload);
        sb.append(", ").append(terminalWireData);

        sb.append(")");
        return sb.toString();
    }
}
