/*
 * Holds four nullable values: an owner workspace user id, a conversation key UUID, a workspace id
 * and a retirement timestamp. Instances are filled through setters, the four-value constructor or
 * a copy, and nothing is validated. equals, hashCode and toString all walk the four fields in
 * declaration order, so adding a field means updating each of them and both constructors.
 */
package com.calvitra.documentstore.db.tables.pojos;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

public class VisiWriterRetiredKey implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances stay readable after fields are added; a
     * new field reads back as null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All four fields may be null; the no-arg constructor leaves them so until setters run.
     */
    private Integer        ownerWorkspaceUserId;
    private UUID           conversationKey;
    private Integer        workspaceId;
    private OffsetDateTime retiredAt;

    public VisiWriterRetiredKey() {}

    /**
     * Copies the four references, so the copy shares the UUID and timestamp objects with value; a
     * null argument throws a NullPointerException.
     */
    public VisiWriterRetiredKey(VisiWriterRetiredKey value) {
        this.ownerWorkspaceUserId = value.ownerWorkspaceUserId;
        this.conversationKey = value.conversationKey;
        this.workspaceId = value.workspaceId;
        this.retiredAt = value.retiredAt;
    }

    /**
     * ownerWorkspaceUserId and workspaceId are both Integer, so passing them in swapped order
     * compiles without complaint and stores each in the other's field.
     */
    public VisiWriterRetiredKey(
        Integer        ownerWorkspaceUserId,
        UUID           conversationKey,
        Integer        workspaceId,
        OffsetDateTime retiredAt
    ) {
        this.ownerWorkspaceUserId = ownerWorkspaceUserId;
        this.conversationKey = conversationKey;
        this.workspaceId = workspaceId;
        this.retiredAt = retiredAt;
    }

    public Integer getOwnerWorkspaceUserId() {
        return this.ownerWorkspaceUserId;
    }

    public void setOwnerWorkspaceUserId(Integer ownerWorkspaceUserId) {
        this.ownerWorkspaceUserId = ownerWorkspaceUserId;
    }

    public UUID getConversationKey() {
        return this.conversationKey;
    }

    public void setConversationKey(UUID conversationKey) {
        this.conversationKey = conversationKey;
    }

    public Integer getWorkspaceId() {
        return this.workspaceId;
    }

    public void setWorkspaceId(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    public OffsetDateTime getRetiredAt() {
        return this.retiredAt;
    }

    public void setRetiredAt(OffsetDateTime retiredAt) {
        this.retiredAt = retiredAt;
    }

    /**
     * Equal only for the exact same class with all four fields matching, where two nulls count as
     * a match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final VisiWriterRetiredKey other = (VisiWriterRetiredKey) obj;
        if (this.ownerWorkspaceUserId == null) {
            if (other.ownerWorkspaceUserId != null)
                return false;
        }
        else if (!this.ownerWorkspaceUserId.equals(other.ownerWorkspaceUserId))
            return false;
        if (this.conversationKey == null) {
            if (other.conversationKey != null)
                return false;
        }
        else if (!this.conversationKey.equals(other.conversationKey))
            return false;
        if (this.workspaceId == null) {
            if (other.workspaceId != null)
                return false;
        }
        else if (!this.workspaceId.equals(other.workspaceId))
            return false;
        // retiredAt compares by local time and offset, so the same instant stored with a different
        // offset makes two records unequal.
        if (this.retiredAt == null) {
            if (other.retiredAt != null)
                return false;
        }
        else if (!this.retiredAt.equals(other.retiredAt))
            return false;
        return true;
    }

    /**
     * Matches equals field for field; with ownerWorkspaceUserId 7 and the rest null the steps give
     * 38, 1178, 36518 and 1132058.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.ownerWorkspaceUserId == null) ? 0 : this.ownerWorkspaceUserId.hashCode());
        result = prime * result + ((this.conversationKey == null) ? 0 : this.conversationKey.hashCode());
        result = prime * result + ((this.workspaceId == null) ? 0 : this.workspaceId.hashCode());
        result = prime * result + ((this.retiredAt == null) ? 0 : this.retiredAt.hashCode());
        return result;
    }

    /**
     * Prints the four values in declaration order, with nulls shown as null, for example
     * VisiWriterRetiredKey (7, null, null, null).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VisiWriterRetiredKey (");

        sb.append(ownerWorkspaceUserId);
        sb.append(", ").append(conversationKey);
        sb.append(", ").append(workspaceId);
        sb.append(", ").append(retiredAt);

        sb.append(")");
        return sb.toString();
    }
}
