/*
 * Holds one outline section as a flat, mutable record that is built either with the no-arg
 * constructor plus setters or with the nested builder. Lombok supplies the getters and setters
 * that equals, hashCode and toString call, and the static builder() entry point. Value equality,
 * hashing and the string form each cover all eighteen fields, in the same fixed order. The builder
 * gathers values one setter at a time, and build() hands them to the all-args constructor. When
 * assignees was never set, build() puts the empty list declared on that field in its place.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class FlatOutlineSectionDto {

    /**
     * The numeric fields are boxed Integers, so each one may be null. Equality and hashing treat
     * null as a distinct value rather than as zero.
     */
    private Integer id;
    private String title;
    private Integer level;
    private Integer orderIndex;
    /**
     * The page limit is kept as free text. Nothing in this class parses or checks it.
     */
    private String pageLimit;

    private String evaluationFactor;
    private String sowRequirements;
    private String complianceNotes;
    private String sectionId;
    private String rationale;

    private Integer nextgenDocumentId;

    private String nextgenFileName;

    private String documentTheme;
    /**
     * No default here, so a builder that never calls coveredPointIds() leaves this null rather
     * than empty.
     */
    private List<String> coveredPointIds;
    private String sectionStatus;
    /**
     * Stored as a string, so equality compares the exact text and not the moment it describes.
     */
    private String docLastUpdated;

    private String clientKey;

    /**
     * The empty-list default applies only through the builder, and only when assignees() was never
     * called.
     */
    @Builder.Default
    private List<AssigneeDTO> assignees = new ArrayList<>();

    /**
     * Two sections are equal only when every one of the eighteen fields matches under null-aware
     * equals. Because the fields have setters, changing any of them changes equality, so an
     * instance must not be mutated while it sits in a hash-based set or map.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FlatOutlineSectionDto)) return false;
        final FlatOutlineSectionDto other = (FlatOutlineSectionDto) o;
        // Asks the other object's canEqual as well, so a subclass that narrows canEqual can refuse
        // equality in both directions and keep equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        // The Integer fields are compared before the strings and lists, so a mismatch on a cheap
        // numeric field returns early.
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Each check follows the same pattern: null equals only null, otherwise the value's own
        // equals decides. For example, id 5 against id 5 passes, and null against 5 fails.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$level = this.getLevel();
        final Object other$level = other.getLevel();
        if (this$level == null ? other$level != null : !this$level.equals(other$level)) return false;
        final Object this$orderIndex = this.getOrderIndex();
        final Object other$orderIndex = other.getOrderIndex();
        if (this$orderIndex == null ? other$orderIndex != null : !this$orderIndex.equals(other$orderIndex))
            return false;
        final Object this$nextgenDocumentId = this.getNextgenDocumentId();
        final Object other$nextgenDocumentId = other.getNextgenDocumentId();
        if (this$nextgenDocumentId == null ? other$nextgenDocumentId != null : !this$nextgenDocumentId.equals(other$nextgenDocumentId))
            return false;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        final Object this$pageLimit = this.getPageLimit();
        final Object other$pageLimit = other.getPageLimit();
        if (this$pageLimit == null ? other$pageLimit != null : !this$pageLimit.equals(other$pageLimit)) return false;
        final Object this$evaluationFactor = this.getEvaluationFactor();
        final Object other$evaluationFactor = other.getEvaluationFactor();
        if (this$evaluationFactor == null ? other$evaluationFactor != null : !this$evaluationFactor.equals(other$evaluationFactor))
            return false;
        final Object this$sowRequirements = this.getSowRequirements();
        final Object other$sowRequirements = other.getSowRequirements();
        if (this$sowRequirements == null ? other$sowRequirements != null : !this$sowRequirements.equals(other$sowRequirements))
            return false;
        final Object this$complianceNotes = this.getComplianceNotes();
        final Object other$complianceNotes = other.getComplianceNotes();
        if (this$complianceNotes == null ? other$complianceNotes != null : !this$complianceNotes.equals(other$complianceNotes))
            return false;
        final Object this$sectionId = this.getSectionId();
        final Object other$sectionId = other.getSectionId();
        if (this$sectionId == null ? other$sectionId != null : !this$sectionId.equals(other$sectionId)) return false;
        final Object this$rationale = this.getRationale();
        final Object other$rationale = other.getRationale();
        if (this$rationale == null ? other$rationale != null : !this$rationale.equals(other$rationale)) return false;
        final Object this$nextgenFileName = this.getNextgenFileName();
        final Object other$nextgenFileName = other.getNextgenFileName();
        if (this$nextgenFileName == null ? other$nextgenFileName != null : !this$nextgenFileName.equals(other$nextgenFileName))
            return false;
        final Object this$documentTheme = this.getDocumentTheme();
        final Object other$documentTheme = other.getDocumentTheme();
        if (this$documentTheme == null ? other$documentTheme != null : !this$documentTheme.equals(other$documentTheme))
            return false;
        // List.equals is order-sensitive, so ["a","b"] and ["b","a"] make the sections unequal.
        final Object this$coveredPointIds = this.getCoveredPointIds();
        final Object other$coveredPointIds = other.getCoveredPointIds();
        if (this$coveredPointIds == null ? other$coveredPointIds != null : !this$coveredPointIds.equals(other$coveredPointIds))
            return false;
        final Object this$sectionStatus = this.getSectionStatus();
        final Object other$sectionStatus = other.getSectionStatus();
        if (this$sectionStatus == null ? other$sectionStatus != null : !this$sectionStatus.equals(other$sectionStatus))
            return false;
        final Object this$docLastUpdated = this.getDocLastUpdated();
        final Object other$docLastUpdated = other.getDocLastUpdated();
        if (this$docLastUpdated == null ? other$docLastUpdated != null : !this$docLastUpdated.equals(other$docLastUpdated))
            return false;
        final Object this$clientKey = this.getClientKey();
        final Object other$clientKey = other.getClientKey();
        if (this$clientKey == null ? other$clientKey != null : !this$clientKey.equals(other$clientKey)) return false;
        final Object this$assignees = this.getAssignees();
        final Object other$assignees = other.getAssignees();
        // A null assignee list and an empty one are not equal. An instance built without
        // assignees() (empty list) therefore differs from one built after assignees(null).
        if (this$assignees == null ? other$assignees != null : !this$assignees.equals(other$assignees)) return false;
        return true;
    }

    /**
     * Matches any FlatOutlineSectionDto, including subclasses, unless a subclass overrides this
     * method.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FlatOutlineSectionDto;
    }

    /**
     * Folds the same fields, in the same order as equals, into one int, so equal objects always
     * hash alike.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // Each step multiplies by 59 and adds the field's hash, and a null field adds 43. Integer
        // hashes are their values. So id 5 gives 1*59+5=64, and then a null level gives
        // 64*59+43=3819. Overflow simply wraps around.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $level = this.getLevel();
        result = result * PRIME + ($level == null ? 43 : $level.hashCode());
        final Object $orderIndex = this.getOrderIndex();
        result = result * PRIME + ($orderIndex == null ? 43 : $orderIndex.hashCode());
        final Object $nextgenDocumentId = this.getNextgenDocumentId();
        result = result * PRIME + ($nextgenDocumentId == null ? 43 : $nextgenDocumentId.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $pageLimit = this.getPageLimit();
        result = result * PRIME + ($pageLimit == null ? 43 : $pageLimit.hashCode());
        final Object $evaluationFactor = this.getEvaluationFactor();
        result = result * PRIME + ($evaluationFactor == null ? 43 : $evaluationFactor.hashCode());
        final Object $sowRequirements = this.getSowRequirements();
        result = result * PRIME + ($sowRequirements == null ? 43 : $sowRequirements.hashCode());
        final Object $complianceNotes = this.getComplianceNotes();
        result = result * PRIME + ($complianceNotes == null ? 43 : $complianceNotes.hashCode());
        final Object $sectionId = this.getSectionId();
        result = result * PRIME + ($sectionId == null ? 43 : $sectionId.hashCode());
        final Object $rationale = this.getRationale();
        result = result * PRIME + ($rationale == null ? 43 : $rationale.hashCode());
        final Object $nextgenFileName = this.getNextgenFileName();
        result = result * PRIME + ($nextgenFileName == null ? 43 : $nextgenFileName.hashCode());
        final Object $documentTheme = this.getDocumentTheme();
        result = result * PRIME + ($documentTheme == null ? 43 : $documentTheme.hashCode());
        final Object $coveredPointIds = this.getCoveredPointIds();
        result = result * PRIME + ($coveredPointIds == null ? 43 : $coveredPointIds.hashCode());
        final Object $sectionStatus = this.getSectionStatus();
        result = result * PRIME + ($sectionStatus == null ? 43 : $sectionStatus.hashCode());
        final Object $docLastUpdated = this.getDocLastUpdated();
        result = result * PRIME + ($docLastUpdated == null ? 43 : $docLastUpdated.hashCode());
        final Object $clientKey = this.getClientKey();
        result = result * PRIME + ($clientKey == null ? 43 : $clientKey.hashCode());
        final Object $assignees = this.getAssignees();
        // The list hash depends on element order and element hashes, which keeps it consistent
        // with the order-sensitive list comparison in equals.
        result = result * PRIME + ($assignees == null ? 43 : $assignees.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter in declaration order. Null fields appear as "null" and
     * lists use their own toString.
     */
    @Override
    public String toString() {
        return "FlatOutlineSectionDto(id=" + this.getId() + ", title=" + this.getTitle() + ", level=" + this.getLevel() + ", orderIndex=" + this.getOrderIndex() + ", pageLimit=" + this.getPageLimit() + ", evaluationFactor=" + this.getEvaluationFactor() + ", sowRequirements=" + this.getSowRequirements() + ", complianceNotes=" + this.getComplianceNotes() + ", sectionId=" + this.getSectionId() + ", rationale=" + this.getRationale() + ", nextgenDocumentId=" + this.getNextgenDocumentId() + ", nextgenFileName=" + this.getNextgenFileName() + ", documentTheme=" + this.getDocumentTheme() + ", coveredPointIds=" + this.getCoveredPointIds() + ", sectionStatus=" + this.getSectionStatus() + ", docLastUpdated=" + this.getDocLastUpdated() + ", clientKey=" + this.getClientKey() + ", assignees=" + this.getAssignees() + ")";
    }

    /**
     * Collects values on its own fields until build(). A builder can be reused, and each build()
     * makes a new instance from whatever values are current.
     */
    public static class FlatOutlineSectionDtoBuilder {
        private Integer id;
        private String title;
        private Integer level;
        private Integer orderIndex;
        private String pageLimit;
        private String evaluationFactor;
        private String sowRequirements;
        private String complianceNotes;
        private String sectionId;
        private String rationale;
        private Integer nextgenDocumentId;
        private String nextgenFileName;
        private String documentTheme;
        private List<String> coveredPointIds;
        private String sectionStatus;
        private String docLastUpdated;
        private String clientKey;
        /**
         * Tracks whether assignees() was called, so an explicit null can be told apart from never
         * set. Only the never-set case gets the default.
         */
        private boolean assignees$set;
        private List<AssigneeDTO> assignees$value;

        /**
         * Package-private, so code outside the package reaches a builder through the static
         * builder() or through toBuilder().
         */
        FlatOutlineSectionDtoBuilder() {
        }

        public FlatOutlineSectionDtoBuilder id(final Integer id) {
            this.id = id;
            return this;
        }

        public FlatOutlineSectionDtoBuilder title(final String title) {
            this.title = title;
            return this;
        }

        public FlatOutlineSectionDtoBuilder level(final Integer level) {
            this.level = level;
            return this;
        }

        public FlatOutlineSectionDtoBuilder orderIndex(final Integer orderIndex) {
            this.orderIndex = orderIndex;
            return this;
        }

        public FlatOutlineSectionDtoBuilder pageLimit(final String pageLimit) {
            this.pageLimit = pageLimit;
            return this;
        }

        public FlatOutlineSectionDtoBuilder evaluationFactor(final String evaluationFactor) {
            this.evaluationFactor = evaluationFactor;
            return this;
        }

        public FlatOutlineSectionDtoBuilder sowRequirements(final String sowRequirements) {
            this.sowRequirements = sowRequirements;
            return this;
        }

        public FlatOutlineSectionDtoBuilder complianceNotes(final String complianceNotes) {
            this.complianceNotes = complianceNotes;
            return this;
        }

        public FlatOutlineSectionDtoBuilder sectionId(final String sectionId) {
            this.sectionId = sectionId;
            return this;
        }

        public FlatOutlineSectionDtoBuilder rationale(final String rationale) {
            this.rationale = rationale;
            return this;
        }

        public FlatOutlineSectionDtoBuilder nextgenDocumentId(final Integer nextgenDocumentId) {
            this.nextgenDocumentId = nextgenDocumentId;
            return this;
        }

        public FlatOutlineSectionDtoBuilder nextgenFileName(final String nextgenFileName) {
            this.nextgenFileName = nextgenFileName;
            return this;
        }

        public FlatOutlineSectionDtoBuilder documentTheme(final String documentTheme) {
            this.documentTheme = documentTheme;
            return this;
        }

        /**
         * Stores the caller's list reference as given, so later changes to that list show through
         * in any section built from it.
         */
        public FlatOutlineSectionDtoBuilder coveredPointIds(final List<String> coveredPointIds) {
            this.coveredPointIds = coveredPointIds;
            return this;
        }

        public FlatOutlineSectionDtoBuilder sectionStatus(final String sectionStatus) {
            this.sectionStatus = sectionStatus;
            return this;
        }

        public FlatOutlineSectionDtoBuilder docLastUpdated(final String docLastUpdated) {
            this.docLastUpdated = docLastUpdated;
            return this;
        }

        public FlatOutlineSectionDtoBuilder clientKey(final String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        /**
         * Setting the flag here means even assignees(null) overrides the default, and the built
         * section then holds null.
         */
        public FlatOutlineSectionDtoBuilder assignees(final List<AssigneeDTO> assignees) {
            this.assignees$value = assignees;
            this.assignees$set = true;
            return this;
        }

        /**
         * Falls back to the field's declared default only when the flag is unset. Other unset
         * fields stay null.
         */
        public FlatOutlineSectionDto build() {
            List<AssigneeDTO> assignees$value = this.assignees$value;
            if (!this.assignees$set) {
                assignees$value = FlatOutlineSectionDto.$default$assignees();
            }
            // Arguments are positional and must follow the field declaration order. Swapping two
            // fields of the same type, such as title and pageLimit, would compile but silently
            // exchange their values.
            return new FlatOutlineSectionDto(this.id, this.title, this.level, this.orderIndex, this.pageLimit, this.evaluationFactor, this.sowRequirements, this.complianceNotes, this.sectionId, this.rationale, this.nextgenDocumentId, this.nextgenFileName, this.documentTheme, this.coveredPointIds, this.sectionStatus, this.docLastUpdated, this.clientKey, assignees$value);
        }

        @Override
        public String toString() {
            // Shows the raw assignees value, so before build() an unset list prints as null even
            // though the built section will carry an empty list.
            return "FlatOutlineSectionDto.FlatOutlineSectionDtoBuilder(id=" + this.id + ", title=" + this.title + ", level=" + this.level + ", orderIndex=" + this.orderIndex + ", pageLimit=" + this.pageLimit + ", evaluationFactor=" + this.evaluationFactor + ", sowRequirements=" + this.sowRequirements + ", complianceNotes=" + this.complianceNotes + ", sectionId=" + this.sectionId + ", rationale=" + this.rationale + ", nextgenDocumentId=" + this.nextgenDocumentId + ", nextgenFileName=" + this.nextgenFileName + ", documentTheme=" + this.documentTheme + ", coveredPointIds=" + this.coveredPointIds + ", sectionStatus=" + this.sectionStatus + ", docLastUpdated=" + this.docLastUpdated + ", clientKey=" + this.clientKey + ", assignees$value=" + this.assignees$value + ")";
        }
    }
}
