/*
 * Holds two nullable values, an Integer style guide id and a UUID watchword list id, with setters,
 * a copy constructor and value-based equality. equals, hashCode and toString use both fields in
 * the same order, so a new field must be added to all three.
 */
package com.calvitra.documentstore.db.tables.pojos;

import java.io.Serializable;
import java.util.UUID;

/**
 * Links a style guide to a watchword list.
 */
public class StyleGuideWatchwordList implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer styleGuideId;
    private UUID    watchWordListId;

    public StyleGuideWatchwordList() {}

    /**
     * Shallow copy of both references; a null argument throws a NullPointerException.
     */
    public StyleGuideWatchwordList(StyleGuideWatchwordList value) {
        this.styleGuideId = value.styleGuideId;
        this.watchWordListId = value.watchWordListId;
    }

    public StyleGuideWatchwordList(
        Integer styleGuideId,
        UUID    watchWordListId
    ) {
        this.styleGuideId = styleGuideId;
        this.watchWordListId = watchWordListId;
    }

    public Integer getStyleGuideId() {
        return this.styleGuideId;
    }

    public void setStyleGuideId(Integer styleGuideId) {
        this.styleGuideId = styleGuideId;
    }

    public UUID getWatchWordListId() {
        return this.watchWordListId;
    }

    public void setWatchWordListId(UUID watchWordListId) {
        this.watchWordListId = watchWordListId;
    }

    /**
     * Null-safe comparison of both fields; two nulls count as equal, and the exact class must
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final StyleGuideWatchwordList other = (StyleGuideWatchwordList) obj;
        if (this.styleGuideId == null) {
            if (other.styleGuideId != null)
                return false;
        }
        else if (!this.styleGuideId.equals(other.styleGuideId))
            return false;
        if (this.watchWordListId == null) {
            if (other.watchWordListId != null)
                return false;
        }
        else if (!this.watchWordListId.equals(other.watchWordListId))
            return false;
        return true;
    }

    /**
     * With styleGuideId 5 and a null list id: 31 * 1 + 5 = 36, then 31 * 36 + 0 = 1116.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.styleGuideId == null) ? 0 : this.styleGuideId.hashCode());
        result = prime * result + ((this.watchWordListId == null) ? 0 : this.watchWordListId.hashCode());
        return result;
    }

    /**
     * The same pair prints as StyleGuideWatchwordList (5, null).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StyleGuideWatchwordList (");

        sb.append(styleGuideId);
        sb.append(", ").append(watchWordListId);

        sb.append(")");
        return sb.toString();
    }
}
